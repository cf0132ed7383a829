// Stand-in for the object database binding: the snapshot enumeration the cache tables hand out (null once exhausted).
package com.dorvevik.pm.util;

import java.util.Collection;
import java.util.Enumeration;

final class Snapshot implements Enumeration<Object>
{
    private final Object[] items;

    private int count;

    private int next;

    Snapshot(Collection<?> source)
    {
        items = new Object[source.size()];
        for (Object item : source)
        {
            if (item != null)
            {
                items[count++] = item;
            }
        }
    }

    public boolean hasMoreElements()
    {
        return next < count;
    }

    public Object nextElement()
    {
        return next < count ? items[next++] : null;
    }
}
