// Stand-in for the object database binding: schema exception NonPersistentClassObject (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.NonPersistentClassObject_persistor;

public class NonPersistentClassObject extends asException
{
    public NonPersistentClassObject(NonPersistentClassObject_persistor persistor)
    {
        super(persistor);
    }
}
