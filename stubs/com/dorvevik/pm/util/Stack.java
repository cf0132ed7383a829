// Stand-in for the object database binding: the dirty list Stack that a flush drains (entries come off in the order they were added; identity set semantics, held strongly).
package com.dorvevik.pm.util;

import java.util.LinkedHashMap;

public class Stack extends DirtyList
{
    Stack(LinkedHashMap<Key, LinkedHashedEntry> entries)
    {
        super(entries);
    }

    /**
     * Moves every entry still on this stack into the set (in order), leaving the stack empty.
     */
    public synchronized void clearToSet(IdentitySet set)
    {
        LinkedHashMap<Key, LinkedHashedEntry> left = entries;
        entries = new LinkedHashMap<Key, LinkedHashedEntry>(11);
        for (LinkedHashedEntry entry : left.values())
        {
            set.addEntry(entry);
        }
    }
}
