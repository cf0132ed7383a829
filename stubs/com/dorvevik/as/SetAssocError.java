// Stand-in for the object database binding: schema exception SetAssocError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.SetAssocError_persistor;

public class SetAssocError extends asException
{
    public SetAssocError(SetAssocError_persistor persistor)
    {
        super(persistor);
    }
}
