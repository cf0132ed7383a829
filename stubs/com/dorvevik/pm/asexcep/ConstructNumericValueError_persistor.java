// Stand-in for the object database binding: persistor of the schema exception ConstructNumericValueError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ConstructNumericValueError_persistor extends asException_persistor
{
    public ConstructNumericValueError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
