// Stand-in for the object database binding: persistor of the schema exception IllegalNumericCompare (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class IllegalNumericCompare_persistor extends asException_persistor
{
    public IllegalNumericCompare_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
