// Stand-in for the object database binding: schema iterator attribute_plus_inherited_Iterator (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.attribute_plus_inherited_Iterator_persistor;

public class attribute_plus_inherited_Iterator extends asIterator
{
    public attribute_plus_inherited_Iterator(attribute_plus_inherited_Iterator_persistor persistor)
    {
        super(persistor);
    }
}
