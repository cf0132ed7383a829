// Stand-in for the object database binding: schema meta object Proposed_Embedded_Class_Attribute (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_Embedded_Class_Attribute_persistor;

public class Proposed_Embedded_Class_Attribute extends d_Meta_Object
{
    public Proposed_Embedded_Class_Attribute(Proposed_Embedded_Class_Attribute_persistor persistor)
    {
        super(persistor);
    }
}
