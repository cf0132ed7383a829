// Stand-in for the object database binding: schema exception AddAssocError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AddAssocError_persistor;

public class AddAssocError extends asException
{
    public AddAssocError(AddAssocError_persistor persistor)
    {
        super(persistor);
    }
}
