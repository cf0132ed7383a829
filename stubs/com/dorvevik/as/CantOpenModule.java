// Stand-in for the object database binding: schema exception CantOpenModule (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.CantOpenModule_persistor;

public class CantOpenModule extends asException
{
    public CantOpenModule(CantOpenModule_persistor persistor)
    {
        super(persistor);
    }
}
