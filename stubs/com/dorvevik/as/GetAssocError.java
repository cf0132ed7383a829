// Stand-in for the object database binding: schema exception GetAssocError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.GetAssocError_persistor;

public class GetAssocError extends asException
{
    public GetAssocError(GetAssocError_persistor persistor)
    {
        super(persistor);
    }
}
