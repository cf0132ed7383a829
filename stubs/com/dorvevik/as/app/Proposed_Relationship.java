// Stand-in for the object database binding: schema meta object Proposed_Relationship (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_Relationship_persistor;

public class Proposed_Relationship extends d_Meta_Object
{
    public Proposed_Relationship(Proposed_Relationship_persistor persistor)
    {
        super(persistor);
    }
}
