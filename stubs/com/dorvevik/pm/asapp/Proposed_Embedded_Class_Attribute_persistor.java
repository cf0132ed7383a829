// Stand-in for the object database binding: persistor of the schema meta object Proposed_Embedded_Class_Attribute (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class Proposed_Embedded_Class_Attribute_persistor extends d_Meta_Object_persistor
{
    public Proposed_Embedded_Class_Attribute_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
