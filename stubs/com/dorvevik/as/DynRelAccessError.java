// Stand-in for the object database binding: schema exception DynRelAccessError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.DynRelAccessError_persistor;

public class DynRelAccessError extends asException
{
    public DynRelAccessError(DynRelAccessError_persistor persistor)
    {
        super(persistor);
    }
}
