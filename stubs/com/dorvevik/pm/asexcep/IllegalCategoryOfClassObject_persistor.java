// Stand-in for the object database binding: persistor of the schema exception IllegalCategoryOfClassObject (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class IllegalCategoryOfClassObject_persistor extends asException_persistor
{
    public IllegalCategoryOfClassObject_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
