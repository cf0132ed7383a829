// Stand-in for the object database binding: schema meta object Proposed_Base_Class (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_Base_Class_persistor;

public class Proposed_Base_Class extends d_Meta_Object
{
    public Proposed_Base_Class(Proposed_Base_Class_persistor persistor)
    {
        super(persistor);
    }
}
