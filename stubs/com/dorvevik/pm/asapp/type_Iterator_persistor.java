// Stand-in for the object database binding: persistor of the schema iterator type_Iterator (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class type_Iterator_persistor extends asIterator_persistor
{
    public type_Iterator_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
