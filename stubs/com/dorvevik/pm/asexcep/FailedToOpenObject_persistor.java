// Stand-in for the object database binding: persistor of the schema exception FailedToOpenObject (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToOpenObject_persistor extends asException_persistor
{
    public FailedToOpenObject_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
