// Stand-in for the object database binding: persistent java.util.Set of persistent objects, kept in object-id order.
package com.dorvevik.db.util;

import com.dorvevik.db.app.ooObj;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class ooTreeSetX extends ooObj implements Set
{
    private ArrayList<Object> members = new ArrayList<Object>();

    public ooTreeSetX()
    {
    }

    private int indexOf(Object o)
    {
        for (int i = 0; i < members.size(); i++)
        {
            if (same(members.get(i), o))
            {
                return i;
            }
        }
        return -1;
    }

    /** One persistent object may be read into more than one instance: compare object ids. */
    static boolean same(Object a, Object b)
    {
        return a == b || (a instanceof ooObj && b instanceof ooObj && ((ooObj) a).isPersistent() && ((ooObj) b).isPersistent()
            && ((ooObj) a).getPersistor().compareOoId(((ooObj) b).getPersistor()) == 0);
    }

    private static int compare(Object a, Object b)
    {
        if (a instanceof ooObj && b instanceof ooObj && ((ooObj) a).isPersistent() && ((ooObj) b).isPersistent())
        {
            return ((ooObj) a).getPersistor().compareOoId(((ooObj) b).getPersistor());
        }
        return 0;
    }

    private Set view()
    {
        fetch();
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                return Collections.unmodifiableList(members).iterator();
            }

            public int size()
            {
                return members.size();
            }
        };
    }

    public int size()
    {
        fetch();
        return members.size();
    }

    public boolean isEmpty()
    {
        fetch();
        return members.isEmpty();
    }

    public boolean contains(Object o)
    {
        fetch();
        return indexOf(o) >= 0;
    }

    public Iterator iterator()
    {
        return view().iterator();
    }

    public Object[] toArray()
    {
        return view().toArray();
    }

    public Object[] toArray(Object[] a)
    {
        return view().toArray(a);
    }

    public boolean add(Object o)
    {
        if (contains(o))
        {
            return false;
        }
        markModified();
        int at = members.size();
        while (at > 0 && compare(members.get(at - 1), o) > 0)
        {
            at--;
        }
        members.add(at, o);
        return true;
    }

    public boolean remove(Object o)
    {
        int at = indexOf(o);
        if (at < 0)
        {
            return false;
        }
        markModified();
        members.remove(at);
        return true;
    }

    public boolean containsAll(Collection c)
    {
        return view().containsAll(c);
    }

    public boolean addAll(Collection c)
    {
        boolean changed = false;
        for (Object o : c)
        {
            changed |= add(o);
        }
        return changed;
    }

    public boolean retainAll(Collection c)
    {
        boolean changed = false;
        for (Object o : new ArrayList<Object>(members))
        {
            if (!c.contains(o))
            {
                changed |= remove(o);
            }
        }
        return changed;
    }

    public boolean removeAll(Collection c)
    {
        boolean changed = false;
        for (Object o : c)
        {
            changed |= remove(o);
        }
        return changed;
    }

    public void clear()
    {
        fetch();
        markModified();
        members.clear();
    }
}
