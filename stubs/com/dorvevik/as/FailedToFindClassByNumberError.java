// Stand-in for the object database binding: schema exception FailedToFindClassByNumberError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToFindClassByNumberError_persistor;

public class FailedToFindClassByNumberError extends asException
{
    public FailedToFindClassByNumberError(FailedToFindClassByNumberError_persistor persistor)
    {
        super(persistor);
    }
}
