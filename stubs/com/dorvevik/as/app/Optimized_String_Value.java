// Stand-in for the object database binding: schema string value Optimized_String_Value (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Optimized_String_Value_persistor;

public class Optimized_String_Value
{
    private final Optimized_String_Value_persistor persistor;

    public Optimized_String_Value(Optimized_String_Value_persistor persistor)
    {
        this.persistor = persistor;
    }
}
