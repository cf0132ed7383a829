// Stand-in for the object database binding: schema exception FailedToReopenFD (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToReopenFD_persistor;

public class FailedToReopenFD extends asException
{
    public FailedToReopenFD(FailedToReopenFD_persistor persistor)
    {
        super(persistor);
    }
}
