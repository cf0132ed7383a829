// Stand-in for the object database binding: persistor of the schema exception AlreadyProposedInClass (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AlreadyProposedInClass_persistor extends asException_persistor
{
    public AlreadyProposedInClass_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
