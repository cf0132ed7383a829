// Stand-in for the object database binding: persistor of the schema exception FailedToFindClassByNameError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToFindClassByNameError_persistor extends asException_persistor
{
    public FailedToFindClassByNameError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
