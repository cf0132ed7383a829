// Stand-in for the object database binding: persistor of the schema exception FailedToFindClassByNumberError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToFindClassByNumberError_persistor extends asException_persistor
{
    public FailedToFindClassByNumberError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
