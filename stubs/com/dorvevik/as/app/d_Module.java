// Stand-in for the object database binding: schema meta object d_Module (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Module_persistor;

public class d_Module extends d_Meta_Object
{
    public d_Module(d_Module_persistor persistor)
    {
        super(persistor);
    }
}
