// Stand-in for the object database binding: persistor of the schema exception DelAssocError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class DelAssocError_persistor extends asException_persistor
{
    public DelAssocError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
