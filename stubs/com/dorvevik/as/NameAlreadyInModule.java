// Stand-in for the object database binding: schema exception NameAlreadyInModule (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.NameAlreadyInModule_persistor;

public class NameAlreadyInModule extends asException
{
    public NameAlreadyInModule(NameAlreadyInModule_persistor persistor)
    {
        super(persistor);
    }
}
