// Stand-in for the object database binding: the iterator that scans and collections hand out.
package com.dorvevik.db.app;

public class Iterator implements java.util.Iterator
{
    private final java.util.Iterator items;

    public Iterator(java.util.Iterator items)
    {
        this.items = items;
    }

    public boolean hasNext()
    {
        return items.hasNext();
    }

    public Object next()
    {
        return items.next();
    }
}
