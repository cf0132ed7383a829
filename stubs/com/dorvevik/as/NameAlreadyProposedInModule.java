// Stand-in for the object database binding: schema exception NameAlreadyProposedInModule (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.NameAlreadyProposedInModule_persistor;

public class NameAlreadyProposedInModule extends asException
{
    public NameAlreadyProposedInModule(NameAlreadyProposedInModule_persistor persistor)
    {
        super(persistor);
    }
}
