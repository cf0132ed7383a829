// Stand-in for the object database binding: schema exception SubAssocError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.SubAssocError_persistor;

public class SubAssocError extends asException
{
    public SubAssocError(SubAssocError_persistor persistor)
    {
        super(persistor);
    }
}
