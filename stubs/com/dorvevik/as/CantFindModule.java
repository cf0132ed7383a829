// Stand-in for the object database binding: schema exception CantFindModule (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.CantFindModule_persistor;

public class CantFindModule extends asException
{
    public CantFindModule(CantFindModule_persistor persistor)
    {
        super(persistor);
    }
}
