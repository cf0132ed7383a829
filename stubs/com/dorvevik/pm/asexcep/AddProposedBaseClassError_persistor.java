// Stand-in for the object database binding: persistor of the schema exception AddProposedBaseClassError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AddProposedBaseClassError_persistor extends asException_persistor
{
    public AddProposedBaseClassError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
