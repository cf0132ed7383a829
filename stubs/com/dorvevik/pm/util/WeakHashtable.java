// Stand-in for the object database binding: object-keyed table WeakHashtable (here keys are held strongly, in a plain map).
package com.dorvevik.pm.util;

import java.util.Enumeration;
import java.util.HashMap;

public class WeakHashtable
{
    private final HashMap<Object, Object> map;

    public WeakHashtable(int initialCapacity)
    {
        map = new HashMap<Object, Object>(initialCapacity);
    }

    /**
     * Enumerates a snapshot of the keys; nextElement() returns null once
     * the keys are exhausted.
     */
    public synchronized Enumeration<Object> keys()
    {
        return new Snapshot(map.keySet());
    }

    public synchronized Object get(Object key)
    {
        return map.get(key);
    }

    public synchronized Object put(Object key, Object value)
    {
        return map.put(key, value);
    }

    public synchronized Object remove(Object key)
    {
        return map.remove(key);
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
