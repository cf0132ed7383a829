// Stand-in for the object database binding: persistor of the schema string value Optimized_String_Value (constructor and setTarget only).
package com.dorvevik.pm.asapp;

import com.dorvevik.as.app.Optimized_String_Value;
import com.dorvevik.pm.SessionPersistor;

public class Optimized_String_Value_persistor
{
    private final long id;

    private Optimized_String_Value target;

    public Optimized_String_Value_persistor(SessionPersistor sp, long id)
    {
        this.id = id;
    }

    public void setTarget(Optimized_String_Value target)
    {
        this.target = target;
    }
}
