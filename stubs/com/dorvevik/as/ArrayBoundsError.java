// Stand-in for the object database binding: schema exception ArrayBoundsError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ArrayBoundsError_persistor;

public class ArrayBoundsError extends asException
{
    public ArrayBoundsError(ArrayBoundsError_persistor persistor)
    {
        super(persistor);
    }
}
