// Stand-in for the object database binding: schema exception FailedToOpenObject (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToOpenObject_persistor;

public class FailedToOpenObject extends asException
{
    public FailedToOpenObject(FailedToOpenObject_persistor persistor)
    {
        super(persistor);
    }
}
