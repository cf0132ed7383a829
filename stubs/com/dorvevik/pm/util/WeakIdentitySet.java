// Stand-in for the object database binding: identity set WeakIdentitySet (here elements are held strongly, in an identity map).
package com.dorvevik.pm.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Set;

public class WeakIdentitySet
{
    private final Set<Object> set;

    public WeakIdentitySet(int initialCapacity)
    {
        set = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>(initialCapacity));
    }

    public synchronized void addElement(Object element)
    {
        set.add(element);
    }

    public synchronized boolean contains(Object element)
    {
        return set.contains(element);
    }

    public synchronized boolean remove(Object element)
    {
        return set.remove(element);
    }

    /**
     * Enumerates a snapshot of the elements; nextElement() returns null once
     * the elements are exhausted.
     */
    public synchronized Enumeration<Object> elements()
    {
        return new Snapshot(set);
    }

    public synchronized void clear()
    {
        set.clear();
    }

    public synchronized int size()
    {
        return set.size();
    }
}
