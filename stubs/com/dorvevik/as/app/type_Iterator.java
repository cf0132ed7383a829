// Stand-in for the object database binding: schema iterator type_Iterator (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.type_Iterator_persistor;

public class type_Iterator extends asIterator
{
    public type_Iterator(type_Iterator_persistor persistor)
    {
        super(persistor);
    }
}
