// Stand-in for the object database binding: persistor of the schema exception ProposeVArrayPersistentError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ProposeVArrayPersistentError_persistor extends asException_persistor
{
    public ProposeVArrayPersistentError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
