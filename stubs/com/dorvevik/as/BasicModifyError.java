// Stand-in for the object database binding: schema exception BasicModifyError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.BasicModifyError_persistor;

public class BasicModifyError extends asException
{
    public BasicModifyError(BasicModifyError_persistor persistor)
    {
        super(persistor);
    }
}
