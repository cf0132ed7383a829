// Stand-in for the object database binding: persistor of the schema iterator attribute_plus_inherited_Iterator (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class attribute_plus_inherited_Iterator_persistor extends asIterator_persistor
{
    public attribute_plus_inherited_Iterator_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
