// Stand-in for the object database binding: persistor of the schema exception DefaultValueForUnevolvedClass (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class DefaultValueForUnevolvedClass_persistor extends asException_persistor
{
    public DefaultValueForUnevolvedClass_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
