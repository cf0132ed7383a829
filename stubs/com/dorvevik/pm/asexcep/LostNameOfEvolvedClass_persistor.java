// Stand-in for the object database binding: persistor of the schema exception LostNameOfEvolvedClass (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class LostNameOfEvolvedClass_persistor extends asException_persistor
{
    public LostNameOfEvolvedClass_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
