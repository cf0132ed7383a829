// Stand-in for the object database binding: persistor of the schema exception ModuleInitError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ModuleInitError_persistor extends asException_persistor
{
    public ModuleInitError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
