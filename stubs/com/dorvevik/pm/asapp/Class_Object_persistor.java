// Stand-in for the object database binding: persistor of the schema class object Class_Object (constructor and deactivate only).
package com.dorvevik.pm.asapp;

public class Class_Object_persistor
{
    private final long id;

    public Class_Object_persistor(long connectionId)
    {
        this.id = connectionId;
    }

    public void deactivate()
    {
        // the kernel holds no schema objects: nothing to release
    }
}
