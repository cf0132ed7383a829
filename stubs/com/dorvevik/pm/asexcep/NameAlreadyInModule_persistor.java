// Stand-in for the object database binding: persistor of the schema exception NameAlreadyInModule (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class NameAlreadyInModule_persistor extends asException_persistor
{
    public NameAlreadyInModule_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
