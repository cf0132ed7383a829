// Stand-in for the object database binding: schema exception FailedToRestartTransaction (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.FailedToRestartTransaction_persistor;

public class FailedToRestartTransaction extends asException
{
    public FailedToRestartTransaction(FailedToRestartTransaction_persistor persistor)
    {
        super(persistor);
    }
}
