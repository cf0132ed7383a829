// Stand-in for the object database binding: schema exception ProposeEvolutionOfInternal (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ProposeEvolutionOfInternal_persistor;

public class ProposeEvolutionOfInternal extends asException
{
    public ProposeEvolutionOfInternal(ProposeEvolutionOfInternal_persistor persistor)
    {
        super(persistor);
    }
}
