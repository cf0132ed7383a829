// Stand-in for the object database binding: schema exception BadVArrayType (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.BadVArrayType_persistor;

public class BadVArrayType extends asException
{
    public BadVArrayType(BadVArrayType_persistor persistor)
    {
        super(persistor);
    }
}
