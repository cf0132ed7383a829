// Stand-in for the object database binding: schema exception DefaultValueForUnevolvedClass (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.DefaultValueForUnevolvedClass_persistor;

public class DefaultValueForUnevolvedClass extends asException
{
    public DefaultValueForUnevolvedClass(DefaultValueForUnevolvedClass_persistor persistor)
    {
        super(persistor);
    }
}
