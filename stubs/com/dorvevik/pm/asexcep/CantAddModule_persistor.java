// Stand-in for the object database binding: persistor of the schema exception CantAddModule (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class CantAddModule_persistor extends asException_persistor
{
    public CantAddModule_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
