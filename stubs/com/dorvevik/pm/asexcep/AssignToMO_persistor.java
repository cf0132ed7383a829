// Stand-in for the object database binding: persistor of the schema exception AssignToMO (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AssignToMO_persistor extends asException_persistor
{
    public AssignToMO_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
