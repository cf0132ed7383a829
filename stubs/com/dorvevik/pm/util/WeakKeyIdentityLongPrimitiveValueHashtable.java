// Stand-in for the object database binding: identity table WeakKeyIdentityLongPrimitiveValueHashtable, object -> long (here keys are held strongly, in an identity map).
package com.dorvevik.pm.util;

import java.util.IdentityHashMap;

public class WeakKeyIdentityLongPrimitiveValueHashtable
{
    private final IdentityHashMap<Object, Long> map;

    public WeakKeyIdentityLongPrimitiveValueHashtable(int initialCapacity)
    {
        map = new IdentityHashMap<Object, Long>(initialCapacity);
    }

    /**
     * Returns the value for the key, or Long.MIN_VALUE if there is none.
     */
    public synchronized long get(Object key)
    {
        return valueOf(map.get(key));
    }

    /**
     * Returns the previous value for the key, or Long.MIN_VALUE if there was none.
     */
    public synchronized long put(Object key, long value)
    {
        return valueOf(map.put(key, value));
    }

    /**
     * Returns the removed value, or Long.MIN_VALUE if there was none.
     */
    public synchronized long remove(Object key)
    {
        return valueOf(map.remove(key));
    }

    public synchronized void clear()
    {
        map.clear();
    }

    public synchronized int size()
    {
        return map.size();
    }

    private static long valueOf(Long value)
    {
        return value == null ? Long.MIN_VALUE : value.longValue();
    }
}
