// Stand-in for the object database binding: schema iterator meta_object_Iterator (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.meta_object_Iterator_persistor;

public class meta_object_Iterator extends asIterator
{
    public meta_object_Iterator(meta_object_Iterator_persistor persistor)
    {
        super(persistor);
    }
}
