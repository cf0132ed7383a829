// Stand-in for the object database binding: schema exception IllegalNumericCompare (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.IllegalNumericCompare_persistor;

public class IllegalNumericCompare extends asException
{
    public IllegalNumericCompare(IllegalNumericCompare_persistor persistor)
    {
        super(persistor);
    }
}
