// Stand-in for the object database binding: entry LinkedHashedEntry of the dirty lists (IdentitySet, Stack); here it only carries the element.
package com.dorvevik.pm.util;

public class LinkedHashedEntry
{
    public Object value;

    LinkedHashedEntry(Object value)
    {
        this.value = value;
    }
}
