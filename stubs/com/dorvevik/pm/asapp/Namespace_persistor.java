// Stand-in for the object database binding: persistor of the schema meta object Namespace (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class Namespace_persistor extends d_Meta_Object_persistor
{
    public Namespace_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
