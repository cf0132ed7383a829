// Stand-in for the object database binding: persistor of the schema exception CantOpenModule (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class CantOpenModule_persistor extends asException_persistor
{
    public CantOpenModule_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
