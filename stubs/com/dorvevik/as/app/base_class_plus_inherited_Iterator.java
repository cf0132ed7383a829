// Stand-in for the object database binding: schema iterator base_class_plus_inherited_Iterator (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.base_class_plus_inherited_Iterator_persistor;

public class base_class_plus_inherited_Iterator extends asIterator
{
    public base_class_plus_inherited_Iterator(base_class_plus_inherited_Iterator_persistor persistor)
    {
        super(persistor);
    }
}
