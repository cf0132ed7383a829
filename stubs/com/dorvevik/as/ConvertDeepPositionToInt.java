// Stand-in for the object database binding: schema exception ConvertDeepPositionToInt (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ConvertDeepPositionToInt_persistor;

public class ConvertDeepPositionToInt extends asException
{
    public ConvertDeepPositionToInt(ConvertDeepPositionToInt_persistor persistor)
    {
        super(persistor);
    }
}
