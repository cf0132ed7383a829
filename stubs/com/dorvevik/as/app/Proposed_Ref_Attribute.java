// Stand-in for the object database binding: schema meta object Proposed_Ref_Attribute (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_Ref_Attribute_persistor;

public class Proposed_Ref_Attribute extends d_Meta_Object
{
    public Proposed_Ref_Attribute(Proposed_Ref_Attribute_persistor persistor)
    {
        super(persistor);
    }
}
