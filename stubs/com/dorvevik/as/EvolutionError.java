// Stand-in for the object database binding: schema exception EvolutionError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.EvolutionError_persistor;

public class EvolutionError extends asException
{
    public EvolutionError(EvolutionError_persistor persistor)
    {
        super(persistor);
    }
}
