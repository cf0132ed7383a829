// Stand-in for the object database binding: the dirty list IdentitySet (insertion-ordered identity set of LinkedHashedEntry nodes, held strongly).
package com.dorvevik.pm.util;

import java.util.LinkedHashMap;

public class IdentitySet extends DirtyList
{
    public IdentitySet(int initialCapacity)
    {
        super(new LinkedHashMap<Key, LinkedHashedEntry>(initialCapacity));
    }

    public synchronized int size()
    {
        return entries.size();
    }

    public synchronized boolean contains(Object value)
    {
        return entries.containsKey(new Key(value));
    }

    /**
     * Empties this set and returns a Stack holding its entries, in the same order.
     */
    public synchronized Stack clearToStack()
    {
        Stack stack = new Stack(entries);
        entries = new LinkedHashMap<Key, LinkedHashedEntry>(11);
        return stack;
    }

    /**
     * Adds the entry at the end unless its value (the same object) is already in the set.
     */
    public synchronized void addEntry(LinkedHashedEntry entry)
    {
        Key key = new Key(entry.value);
        if (!entries.containsKey(key))
        {
            entries.put(key, entry);
        }
    }
}
