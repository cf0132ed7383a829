// Stand-in for the object database binding: schema exception AccessDeletedAttribute (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AccessDeletedAttribute_persistor;

public class AccessDeletedAttribute extends asException
{
    public AccessDeletedAttribute(AccessDeletedAttribute_persistor persistor)
    {
        super(persistor);
    }
}
