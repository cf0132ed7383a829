// Stand-in for the object database binding: schema exception WrongStringType (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.WrongStringType_persistor;

public class WrongStringType extends asException
{
    public WrongStringType(WrongStringType_persistor persistor)
    {
        super(persistor);
    }
}
