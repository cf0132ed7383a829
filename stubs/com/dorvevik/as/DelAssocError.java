// Stand-in for the object database binding: schema exception DelAssocError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.DelAssocError_persistor;

public class DelAssocError extends asException
{
    public DelAssocError(DelAssocError_persistor persistor)
    {
        super(persistor);
    }
}
