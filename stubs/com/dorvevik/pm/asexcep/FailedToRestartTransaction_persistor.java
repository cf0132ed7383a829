// Stand-in for the object database binding: persistor of the schema exception FailedToRestartTransaction (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToRestartTransaction_persistor extends asException_persistor
{
    public FailedToRestartTransaction_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
