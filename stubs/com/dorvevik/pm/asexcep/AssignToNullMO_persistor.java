// Stand-in for the object database binding: persistor of the schema exception AssignToNullMO (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AssignToNullMO_persistor extends asException_persistor
{
    public AssignToNullMO_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
