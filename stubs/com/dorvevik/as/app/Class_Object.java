// Stand-in for the object database binding: schema class object Class_Object (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Class_Object_persistor;

public class Class_Object
{
    private final Class_Object_persistor persistor;

    public Class_Object(Class_Object_persistor persistor)
    {
        this.persistor = persistor;
    }
}
