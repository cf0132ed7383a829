// Stand-in for the object database binding: persistor of the schema exception GetAssocError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class GetAssocError_persistor extends asException_persistor
{
    public GetAssocError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
