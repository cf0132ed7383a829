// Stand-in for the object database binding: persistor of the schema exception FailedToReopenFD (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToReopenFD_persistor extends asException_persistor
{
    public FailedToReopenFD_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
