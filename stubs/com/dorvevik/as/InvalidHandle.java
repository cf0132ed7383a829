// Stand-in for the object database binding: schema exception InvalidHandle (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.InvalidHandle_persistor;

public class InvalidHandle extends asException
{
    public InvalidHandle(InvalidHandle_persistor persistor)
    {
        super(persistor);
    }
}
