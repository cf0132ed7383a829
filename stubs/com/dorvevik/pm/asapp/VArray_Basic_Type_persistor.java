// Stand-in for the object database binding: persistor of the schema meta object VArray_Basic_Type (constructor only).
package com.dorvevik.pm.asapp;

import com.dorvevik.pm.SessionPersistor;

public class VArray_Basic_Type_persistor extends d_Meta_Object_persistor
{
    public VArray_Basic_Type_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
