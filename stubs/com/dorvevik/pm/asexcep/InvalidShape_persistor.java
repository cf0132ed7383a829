// Stand-in for the object database binding: persistor of the schema exception InvalidShape (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class InvalidShape_persistor extends asException_persistor
{
    public InvalidShape_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
