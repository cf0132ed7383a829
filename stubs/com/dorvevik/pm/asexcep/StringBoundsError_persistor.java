// Stand-in for the object database binding: persistor of the schema exception StringBoundsError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class StringBoundsError_persistor extends asException_persistor
{
    public StringBoundsError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
