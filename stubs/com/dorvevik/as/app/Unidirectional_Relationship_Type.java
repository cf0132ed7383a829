// Stand-in for the object database binding: schema meta object Unidirectional_Relationship_Type (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Unidirectional_Relationship_Type_persistor;

public class Unidirectional_Relationship_Type extends d_Meta_Object
{
    public Unidirectional_Relationship_Type(Unidirectional_Relationship_Type_persistor persistor)
    {
        super(persistor);
    }
}
