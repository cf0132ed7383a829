// Stand-in for the object database binding: base of the schema meta objects (holds its persistor; never constructed directly).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Meta_Object_persistor;

public abstract class d_Meta_Object
{
    private final d_Meta_Object_persistor persistor;

    protected d_Meta_Object(d_Meta_Object_persistor persistor)
    {
        this.persistor = persistor;
    }
}
