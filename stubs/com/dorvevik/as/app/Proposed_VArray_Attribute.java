// Stand-in for the object database binding: schema meta object Proposed_VArray_Attribute (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_VArray_Attribute_persistor;

public class Proposed_VArray_Attribute extends d_Meta_Object
{
    public Proposed_VArray_Attribute(Proposed_VArray_Attribute_persistor persistor)
    {
        super(persistor);
    }
}
