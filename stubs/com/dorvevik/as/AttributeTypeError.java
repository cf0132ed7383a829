// Stand-in for the object database binding: schema exception AttributeTypeError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AttributeTypeError_persistor;

public class AttributeTypeError extends asException
{
    public AttributeTypeError(AttributeTypeError_persistor persistor)
    {
        super(persistor);
    }
}
