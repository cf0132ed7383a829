// Stand-in for the object database binding: schema meta object d_Ref_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Ref_Type_persistor;

public class d_Ref_Type extends d_Meta_Object
{
    public d_Ref_Type(d_Ref_Type_persistor persistor)
    {
        super(persistor);
    }
}
