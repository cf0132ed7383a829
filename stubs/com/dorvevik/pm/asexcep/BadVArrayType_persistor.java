// Stand-in for the object database binding: persistor of the schema exception BadVArrayType (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class BadVArrayType_persistor extends asException_persistor
{
    public BadVArrayType_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
