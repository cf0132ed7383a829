// Stand-in for the object database binding: persistor of the schema exception NameNotInModule (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class NameNotInModule_persistor extends asException_persistor
{
    public NameNotInModule_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
