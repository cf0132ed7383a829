// Stand-in for the object database binding: persistor of the schema exception InitItrError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class InitItrError_persistor extends asException_persistor
{
    public InitItrError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
