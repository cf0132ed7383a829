// Stand-in for the object database binding: schema meta object Proposed_Class (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Proposed_Class_persistor;

public class Proposed_Class extends d_Meta_Object
{
    public Proposed_Class(Proposed_Class_persistor persistor)
    {
        super(persistor);
    }
}
