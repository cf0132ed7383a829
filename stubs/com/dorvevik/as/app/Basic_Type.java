// Stand-in for the object database binding: schema meta object Basic_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Basic_Type_persistor;

public class Basic_Type extends d_Meta_Object
{
    public Basic_Type(Basic_Type_persistor persistor)
    {
        super(persistor);
    }
}
