// Stand-in for the object database binding: schema exception LostNameOfEvolvedClass (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.LostNameOfEvolvedClass_persistor;

public class LostNameOfEvolvedClass extends asException
{
    public LostNameOfEvolvedClass(LostNameOfEvolvedClass_persistor persistor)
    {
        super(persistor);
    }
}
