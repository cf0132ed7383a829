// Stand-in for the object database binding: long-keyed table LongKeyHashtable (plain map, values held strongly).
package com.dorvevik.pm.util;

import java.util.HashMap;

public class LongKeyHashtable
{
    private final HashMap<Long, Object> map;

    public LongKeyHashtable(int initialCapacity)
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

    public synchronized int size()
    {
        return map.size();
    }
}
