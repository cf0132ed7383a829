// Stand-in for the object database binding: persistor of the schema exception SubAssocError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class SubAssocError_persistor extends asException_persistor
{
    public SubAssocError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
