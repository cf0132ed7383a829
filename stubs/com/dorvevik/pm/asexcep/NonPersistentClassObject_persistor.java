// Stand-in for the object database binding: persistor of the schema exception NonPersistentClassObject (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class NonPersistentClassObject_persistor extends asException_persistor
{
    public NonPersistentClassObject_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
