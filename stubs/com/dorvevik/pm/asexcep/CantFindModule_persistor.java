// Stand-in for the object database binding: persistor of the schema exception CantFindModule (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class CantFindModule_persistor extends asException_persistor
{
    public CantFindModule_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
