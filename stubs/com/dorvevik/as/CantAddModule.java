// Stand-in for the object database binding: schema exception CantAddModule (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.CantAddModule_persistor;

public class CantAddModule extends asException
{
    public CantAddModule(CantAddModule_persistor persistor)
    {
        super(persistor);
    }
}
