// Stand-in for the object database binding: schema exception AddProposedBaseClassError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AddProposedBaseClassError_persistor;

public class AddProposedBaseClassError extends asException
{
    public AddProposedBaseClassError(AddProposedBaseClassError_persistor persistor)
    {
        super(persistor);
    }
}
