// Stand-in for the object database binding: schema meta object d_Class (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Class_persistor;

public class d_Class extends d_Meta_Object
{
    public d_Class(d_Class_persistor persistor)
    {
        super(persistor);
    }
}
