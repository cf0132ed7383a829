// Stand-in for the object database binding: persistor of the schema meta object d_Module (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class d_Module_persistor extends d_Meta_Object_persistor
{
    public d_Module_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
