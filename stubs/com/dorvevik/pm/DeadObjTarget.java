// Stand-in for the object database binding: the sentinel that stands where a dead persistor's object was.
package com.dorvevik.pm;

final class DeadObjTarget
{
    private static final Object DEAD = new Object();

    static Object dead()
    {
        return DEAD;
    }
}
