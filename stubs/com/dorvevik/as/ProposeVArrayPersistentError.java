// Stand-in for the object database binding: schema exception ProposeVArrayPersistentError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ProposeVArrayPersistentError_persistor;

public class ProposeVArrayPersistentError extends asException
{
    public ProposeVArrayPersistentError(ProposeVArrayPersistentError_persistor persistor)
    {
        super(persistor);
    }
}
