// Stand-in for the object database binding: persistor of the schema iterator meta_object_Iterator (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class meta_object_Iterator_persistor extends asIterator_persistor
{
    public meta_object_Iterator_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
