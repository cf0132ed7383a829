// Stand-in for the object database binding: persistor of the schema exception AddAssocError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AddAssocError_persistor extends asException_persistor
{
    public AddAssocError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
