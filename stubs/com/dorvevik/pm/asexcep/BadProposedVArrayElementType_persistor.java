// Stand-in for the object database binding: persistor of the schema exception BadProposedVArrayElementType (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class BadProposedVArrayElementType_persistor extends asException_persistor
{
    public BadProposedVArrayElementType_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
