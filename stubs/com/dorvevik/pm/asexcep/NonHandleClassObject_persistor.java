// Stand-in for the object database binding: persistor of the schema exception NonHandleClassObject (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class NonHandleClassObject_persistor extends asException_persistor
{
    public NonHandleClassObject_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
