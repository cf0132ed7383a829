// Stand-in for the object database binding: schema exception AttributeOutOfRange (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AttributeOutOfRange_persistor;

public class AttributeOutOfRange extends asException
{
    public AttributeOutOfRange(AttributeOutOfRange_persistor persistor)
    {
        super(persistor);
    }
}
