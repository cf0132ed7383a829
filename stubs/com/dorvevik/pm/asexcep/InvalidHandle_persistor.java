// Stand-in for the object database binding: persistor of the schema exception InvalidHandle (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class InvalidHandle_persistor extends asException_persistor
{
    public InvalidHandle_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
