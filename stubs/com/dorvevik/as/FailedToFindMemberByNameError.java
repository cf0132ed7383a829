// Stand-in for the object database binding: schema exception FailedToFindMemberByNameError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToFindMemberByNameError_persistor;

public class FailedToFindMemberByNameError extends asException
{
    public FailedToFindMemberByNameError(FailedToFindMemberByNameError_persistor persistor)
    {
        super(persistor);
    }
}
