// Stand-in for the object database binding: long-keyed cache table WeakLongHashtable (here values are held strongly, in a plain map).
package com.dorvevik.pm.util;

import java.util.Enumeration;
import java.util.HashMap;

public class WeakLongHashtable
{
    private final HashMap<Long, Object> map;

    public WeakLongHashtable(int initialCapacity)
    {
        map = new HashMap<Long, Object>(initialCapacity);
    }

    public synchronized Object get(long key)
    {
        return map.get(key);
    }

    public synchronized Object put(long key, Object value)
    {
        return map.put(key, value);
    }

    public synchronized Object remove(long key)
    {
        return map.remove(key);
    }

    /**
     * Enumerates a snapshot of the values; nextElement() returns null once
     * the values are exhausted.
     */
    public synchronized Enumeration<Object> elements()
    {
        return new Snapshot(map.values());
    }

    public synchronized void clear()
    {
        map.clear();
    }

    public synchronized int size()
    {
        return map.size();
    }
}
