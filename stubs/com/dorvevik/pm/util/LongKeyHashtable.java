// Stand-in for the object database binding: long-keyed table LongKeyHashtable (plain map, values held strongly).
package com.dorvevik.pm.util;

public class LongKeyHashtable extends WeakLongHashtable
{
    public LongKeyHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }
}
