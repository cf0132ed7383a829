// Stand-in for the object database binding: the root of the persistence manager's persistors.
package com.dorvevik.pm;

public abstract class RootPersistor
{
    void assertNotNull(Object o, String what)
    {
        if (o == null)
        {
            throw new NullPointerException(what + " must not be null");
        }
    }
}
