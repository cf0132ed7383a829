// Stand-in for the object database binding: schema meta object VArray_Ref_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.VArray_Ref_Type_persistor;

public class VArray_Ref_Type extends d_Meta_Object
{
    public VArray_Ref_Type(VArray_Ref_Type_persistor persistor)
    {
        super(persistor);
    }
}
