// Stand-in for the object database binding: schema meta object d_Relationship (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Relationship_persistor;

public class d_Relationship extends d_Meta_Object
{
    public d_Relationship(d_Relationship_persistor persistor)
    {
        super(persistor);
    }
}
