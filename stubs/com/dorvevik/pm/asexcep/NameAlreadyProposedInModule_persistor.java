// Stand-in for the object database binding: persistor of the schema exception NameAlreadyProposedInModule (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class NameAlreadyProposedInModule_persistor extends asException_persistor
{
    public NameAlreadyProposedInModule_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
