// Stand-in for the object database binding: persistor of the schema exception AccessDeletedAttribute (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AccessDeletedAttribute_persistor extends asException_persistor
{
    public AccessDeletedAttribute_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
