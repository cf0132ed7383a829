// Stand-in for the object database binding: schema exception NonHandleClassObject (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.NonHandleClassObject_persistor;

public class NonHandleClassObject extends asException
{
    public NonHandleClassObject(NonHandleClassObject_persistor persistor)
    {
        super(persistor);
    }
}
