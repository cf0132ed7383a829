// Stand-in for the object database binding: persistor of the schema exception FailedToCreatePersistentObject (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToCreatePersistentObject_persistor extends asException_persistor
{
    public FailedToCreatePersistentObject_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
