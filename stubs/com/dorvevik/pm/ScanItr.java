// Stand-in for the object database binding: what the scan iterators share: the ids the kernel found, handed out as objects.
package com.dorvevik.pm;

import java.util.List;

class ScanItr implements java.util.Iterator
{
    private final SessionPersistor session;
    private final java.util.Iterator<Long> ids;

    ScanItr(SessionPersistor session, List<Long> ids)
    {
        this.session = session;
        this.ids = ids.iterator();
    }

    public boolean hasNext()
    {
        return ids.hasNext();
    }

    public Object next()
    {
        return session.objectManager().scanProvideObjOrCont(ids.next()).getTarget();
    }
}
