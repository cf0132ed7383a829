// Stand-in for the object database binding: persistor of the schema exception IllegalNumericConvert (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class IllegalNumericConvert_persistor extends asException_persistor
{
    public IllegalNumericConvert_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
