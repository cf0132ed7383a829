// Stand-in for the object database binding: schema exception NameNotInModule (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.NameNotInModule_persistor;

public class NameNotInModule extends asException
{
    public NameNotInModule(NameNotInModule_persistor persistor)
    {
        super(persistor);
    }
}
