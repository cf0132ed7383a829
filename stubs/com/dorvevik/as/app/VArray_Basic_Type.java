// Stand-in for the object database binding: schema meta object VArray_Basic_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.VArray_Basic_Type_persistor;

public class VArray_Basic_Type extends d_Meta_Object
{
    public VArray_Basic_Type(VArray_Basic_Type_persistor persistor)
    {
        super(persistor);
    }
}
