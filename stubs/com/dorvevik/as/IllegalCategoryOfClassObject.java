// Stand-in for the object database binding: schema exception IllegalCategoryOfClassObject (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.IllegalCategoryOfClassObject_persistor;

public class IllegalCategoryOfClassObject extends asException
{
    public IllegalCategoryOfClassObject(IllegalCategoryOfClassObject_persistor persistor)
    {
        super(persistor);
    }
}
