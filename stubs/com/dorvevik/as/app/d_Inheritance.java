// Stand-in for the object database binding: schema inheritance link d_Inheritance (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Inheritance_persistor;

public class d_Inheritance
{
    private final d_Inheritance_persistor persistor;

    public d_Inheritance(d_Inheritance_persistor persistor)
    {
        this.persistor = persistor;
    }
}
