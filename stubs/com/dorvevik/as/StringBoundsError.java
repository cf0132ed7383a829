// Stand-in for the object database binding: schema exception StringBoundsError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.StringBoundsError_persistor;

public class StringBoundsError extends asException
{
    public StringBoundsError(StringBoundsError_persistor persistor)
    {
        super(persistor);
    }
}
