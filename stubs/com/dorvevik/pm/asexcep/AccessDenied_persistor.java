// Stand-in for the object database binding: persistor of the schema exception AccessDenied (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AccessDenied_persistor extends asException_persistor
{
    public AccessDenied_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
