// Stand-in for the object database binding: schema meta object Bidirectional_Relationship_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Bidirectional_Relationship_Type_persistor;

public class Bidirectional_Relationship_Type extends d_Meta_Object
{
    public Bidirectional_Relationship_Type(Bidirectional_Relationship_Type_persistor persistor)
    {
        super(persistor);
    }
}
