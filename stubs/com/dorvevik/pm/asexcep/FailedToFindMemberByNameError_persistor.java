// Stand-in for the object database binding: persistor of the schema exception FailedToFindMemberByNameError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class FailedToFindMemberByNameError_persistor extends asException_persistor
{
    public FailedToFindMemberByNameError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
