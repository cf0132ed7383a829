// Stand-in for the object database binding: persistor base of the schema exceptions (id, target and setTarget only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.as.asException;
import com.dorvevik.pm.SessionPersistor;

public abstract class asException_persistor
{
    private final long id;

    private asException target;

    protected asException_persistor(SessionPersistor sp, long id)
    {
        this.id = id;
    }

    public void setTarget(asException target)
    {
        this.target = target;
    }
}
