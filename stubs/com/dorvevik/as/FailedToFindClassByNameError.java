// Stand-in for the object database binding: schema exception FailedToFindClassByNameError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToFindClassByNameError_persistor;

public class FailedToFindClassByNameError extends asException
{
    public FailedToFindClassByNameError(FailedToFindClassByNameError_persistor persistor)
    {
        super(persistor);
    }
}
