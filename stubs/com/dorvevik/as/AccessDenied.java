// Stand-in for the object database binding: schema exception AccessDenied (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AccessDenied_persistor;

public class AccessDenied extends asException
{
    public AccessDenied(AccessDenied_persistor persistor)
    {
        super(persistor);
    }
}
