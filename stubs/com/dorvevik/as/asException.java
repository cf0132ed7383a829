// Stand-in for the object database binding: base of the schema exceptions (holds its persistor; never constructed directly).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.asException_persistor;

public abstract class asException
{
    private final asException_persistor persistor;

    protected asException(asException_persistor persistor)
    {
        this.persistor = persistor;
    }
}
