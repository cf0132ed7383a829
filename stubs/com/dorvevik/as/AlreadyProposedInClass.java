// Stand-in for the object database binding: schema exception AlreadyProposedInClass (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AlreadyProposedInClass_persistor;

public class AlreadyProposedInClass extends asException
{
    public AlreadyProposedInClass(AlreadyProposedInClass_persistor persistor)
    {
        super(persistor);
    }
}
