// Stand-in for the object database binding: schema exception IllegalNumericConvert (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.IllegalNumericConvert_persistor;

public class IllegalNumericConvert extends asException
{
    public IllegalNumericConvert(IllegalNumericConvert_persistor persistor)
    {
        super(persistor);
    }
}
