// Stand-in for the object database binding: schema exception UnnamedObjectError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.UnnamedObjectError_persistor;

public class UnnamedObjectError extends asException
{
    public UnnamedObjectError(UnnamedObjectError_persistor persistor)
    {
        super(persistor);
    }
}
