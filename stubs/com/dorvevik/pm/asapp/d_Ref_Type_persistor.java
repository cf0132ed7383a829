// Stand-in for the object database binding: persistor of the schema meta object d_Ref_Type (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class d_Ref_Type_persistor extends d_Meta_Object_persistor
{
    public d_Ref_Type_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
