// Stand-in for the object database binding: persistor base of the schema meta objects (id, target and setTarget only).
package com.dorvevik.pm.asapp;

import com.dorvevik.as.app.d_Meta_Object;
import com.dorvevik.pm.SessionPersistor;

public abstract class d_Meta_Object_persistor
{
    private final long id;

    private d_Meta_Object target;

    protected d_Meta_Object_persistor(SessionPersistor sp, long id)
    {
        this.id = id;
    }

    public void setTarget(d_Meta_Object target)
    {
        this.target = target;
    }
}
