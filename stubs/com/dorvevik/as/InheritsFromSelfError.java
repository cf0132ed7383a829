// Stand-in for the object database binding: schema exception InheritsFromSelfError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.InheritsFromSelfError_persistor;

public class InheritsFromSelfError extends asException
{
    public InheritsFromSelfError(InheritsFromSelfError_persistor persistor)
    {
        super(persistor);
    }
}
