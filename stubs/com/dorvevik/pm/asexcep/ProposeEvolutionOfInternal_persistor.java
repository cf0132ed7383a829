// Stand-in for the object database binding: persistor of the schema exception ProposeEvolutionOfInternal (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ProposeEvolutionOfInternal_persistor extends asException_persistor
{
    public ProposeEvolutionOfInternal_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
