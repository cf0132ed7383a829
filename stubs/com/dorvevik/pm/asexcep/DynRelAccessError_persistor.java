// Stand-in for the object database binding: persistor of the schema exception DynRelAccessError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class DynRelAccessError_persistor extends asException_persistor
{
    public DynRelAccessError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
