// Stand-in for the object database binding: persistor base of the schema iterators (id, target and setTarget only).
package com.dorvevik.pm.asapp;

import com.dorvevik.as.app.asIterator;
import com.dorvevik.pm.SessionPersistor;

public abstract class asIterator_persistor
{
    private final long id;

    private asIterator target;

    protected asIterator_persistor(SessionPersistor sp, long id)
    {
        this.id = id;
    }

    public void setTarget(asIterator target)
    {
        this.target = target;
    }
}
