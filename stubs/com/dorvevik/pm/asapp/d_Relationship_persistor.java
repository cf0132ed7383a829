// Stand-in for the object database binding: persistor of the schema meta object d_Relationship (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class d_Relationship_persistor extends d_Meta_Object_persistor
{
    public d_Relationship_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
