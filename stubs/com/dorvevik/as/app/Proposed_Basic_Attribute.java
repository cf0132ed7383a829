// Stand-in for the object database binding: schema meta object Proposed_Basic_Attribute (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_Basic_Attribute_persistor;

public class Proposed_Basic_Attribute extends d_Meta_Object
{
    public Proposed_Basic_Attribute(Proposed_Basic_Attribute_persistor persistor)
    {
        super(persistor);
    }
}
