// Stand-in for the object database binding: DirtyList, the common type of IdentitySet and Stack (an insertion-ordered identity set of LinkedHashedEntry nodes, held strongly).
package com.dorvevik.pm.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class DirtyList
{
    LinkedHashMap<Key, LinkedHashedEntry> entries;

    DirtyList(LinkedHashMap<Key, LinkedHashedEntry> entries)
    {
        this.entries = entries;
    }

    /**
     * Adds the element unless it (the same object) is already in the list.
     */
    public synchronized void addElement(Object value)
    {
        Key key = new Key(value);
        if (!entries.containsKey(key))
        {
            entries.put(key, new LinkedHashedEntry(value));
        }
    }

    public synchronized boolean remove(Object value)
    {
        return entries.remove(new Key(value)) != null;
    }

    /**
     * Enumerates a snapshot of the elements in list order; nextElement()
     * returns null once the elements are exhausted.
     */
    public synchronized Enumeration<Object> elements()
    {
        final Object[] items = new Object[entries.size()];
        int n = 0;
        for (LinkedHashedEntry entry : entries.values())
        {
            if (entry.value != null)
            {
                items[n++] = entry.value;
            }
        }
        final int count = n;
        return new Enumeration<Object>()
        {
            private int next;

            public boolean hasMoreElements()
            {
                return next < count;
            }

            public Object nextElement()
            {
                return next < count ? items[next++] : null;
            }
        };
    }

    public synchronized void clear()
    {
        entries.clear();
    }

    public synchronized boolean isEmpty()
    {
        return entries.isEmpty();
    }

    /**
     * Removes and returns the first entry, or returns null if the list is empty.
     */
    public synchronized LinkedHashedEntry removeFirstEntry()
    {
        Iterator<LinkedHashedEntry> it = entries.values().iterator();
        if (!it.hasNext())
        {
            return null;
        }
        LinkedHashedEntry entry = it.next();
        it.remove();
        return entry;
    }

    /**
     * Identity key: two keys are equal only if they hold the same object.
     */
    static final class Key
    {
        private final Object ref;

        Key(Object ref)
        {
            this.ref = ref;
        }

        public boolean equals(Object other)
        {
            return other instanceof Key && ((Key)other).ref == ref;
        }

        public int hashCode()
        {
            return System.identityHashCode(ref);
        }
    }
}
