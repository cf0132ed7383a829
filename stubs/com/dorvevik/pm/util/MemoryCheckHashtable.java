// Stand-in for the object database binding: the object cache table MemoryCheckHashtable (a WeakLongHashtable, values held strongly, no memory checks).
package com.dorvevik.pm.util;

public class MemoryCheckHashtable extends WeakLongHashtable
{
    public MemoryCheckHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }
}
