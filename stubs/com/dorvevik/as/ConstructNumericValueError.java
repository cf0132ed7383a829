// Stand-in for the object database binding: schema exception ConstructNumericValueError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ConstructNumericValueError_persistor;

public class ConstructNumericValueError extends asException
{
    public ConstructNumericValueError(ConstructNumericValueError_persistor persistor)
    {
        super(persistor);
    }
}
