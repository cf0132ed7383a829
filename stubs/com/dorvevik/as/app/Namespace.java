// Stand-in for the object database binding: schema meta object Namespace (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.Namespace_persistor;

public class Namespace extends d_Meta_Object
{
    public Namespace(Namespace_persistor persistor)
    {
        super(persistor);
    }
}
