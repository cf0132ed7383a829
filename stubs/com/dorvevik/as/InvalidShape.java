// Stand-in for the object database binding: schema exception InvalidShape (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.InvalidShape_persistor;

public class InvalidShape extends asException
{
    public InvalidShape(InvalidShape_persistor persistor)
    {
        super(persistor);
    }
}
