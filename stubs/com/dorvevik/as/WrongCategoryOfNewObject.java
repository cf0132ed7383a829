// Stand-in for the object database binding: schema exception WrongCategoryOfNewObject (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.WrongCategoryOfNewObject_persistor;

public class WrongCategoryOfNewObject extends asException
{
    public WrongCategoryOfNewObject(WrongCategoryOfNewObject_persistor persistor)
    {
        super(persistor);
    }
}
