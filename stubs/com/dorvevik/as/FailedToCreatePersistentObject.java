// Stand-in for the object database binding: schema exception FailedToCreatePersistentObject (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToCreatePersistentObject_persistor;

public class FailedToCreatePersistentObject extends asException
{
    public FailedToCreatePersistentObject(FailedToCreatePersistentObject_persistor persistor)
    {
        super(persistor);
    }
}
