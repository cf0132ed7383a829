// Stand-in for the object database binding: persistor of the schema exception SetAssocError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class SetAssocError_persistor extends asException_persistor
{
    public SetAssocError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
