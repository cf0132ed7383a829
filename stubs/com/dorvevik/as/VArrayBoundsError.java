// Stand-in for the object database binding: schema exception VArrayBoundsError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.VArrayBoundsError_persistor;

public class VArrayBoundsError extends asException
{
    public VArrayBoundsError(VArrayBoundsError_persistor persistor)
    {
        super(persistor);
    }
}
