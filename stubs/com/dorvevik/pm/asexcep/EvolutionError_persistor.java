// Stand-in for the object database binding: persistor of the schema exception EvolutionError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class EvolutionError_persistor extends asException_persistor
{
    public EvolutionError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
