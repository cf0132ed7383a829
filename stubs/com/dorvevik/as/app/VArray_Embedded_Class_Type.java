// Stand-in for the object database binding: schema meta object VArray_Embedded_Class_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.VArray_Embedded_Class_Type_persistor;

public class VArray_Embedded_Class_Type extends d_Meta_Object
{
    public VArray_Embedded_Class_Type(VArray_Embedded_Class_Type_persistor persistor)
    {
        super(persistor);
    }
}
