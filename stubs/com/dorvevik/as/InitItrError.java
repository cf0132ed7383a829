// Stand-in for the object database binding: schema exception InitItrError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.InitItrError_persistor;

public class InitItrError extends asException
{
    public InitItrError(InitItrError_persistor persistor)
    {
        super(persistor);
    }
}
