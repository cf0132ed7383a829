// Stand-in for the object database binding: persistor of the schema exception UnnamedObjectError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class UnnamedObjectError_persistor extends asException_persistor
{
    public UnnamedObjectError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
