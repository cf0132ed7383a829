// Stand-in for the object database binding: schema exception ModuleInitError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ModuleInitError_persistor;

public class ModuleInitError extends asException
{
    public ModuleInitError(ModuleInitError_persistor persistor)
    {
        super(persistor);
    }
}
