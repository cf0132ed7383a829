// Stand-in for the object database binding: persistor of the schema exception WrongStringType (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class WrongStringType_persistor extends asException_persistor
{
    public WrongStringType_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
