// Stand-in for the object database binding: persistor of the schema exception ArrayBoundsError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ArrayBoundsError_persistor extends asException_persistor
{
    public ArrayBoundsError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
