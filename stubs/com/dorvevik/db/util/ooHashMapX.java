// Stand-in for the object database binding: persistent java.util.Map keyed by persistent objects.
package com.dorvevik.db.util;

import com.dorvevik.db.app.ooObj;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ooHashMapX extends ooObj implements Map
{
    private HashMap<Object, Object> entries = new HashMap<Object, Object>();

    public ooHashMapX()
    {
    }

    /** The key stored for the same persistent object as key, else key itself. */
    private Object storedKey(Object key)
    {
        for (Object k : entries.keySet())
        {
            if (ooTreeSetX.same(k, key))
            {
                return k;
            }
        }
        return key;
    }

    public int size()
    {
        fetch();
        return entries.size();
    }

    public boolean isEmpty()
    {
        fetch();
        return entries.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        fetch();
        return entries.containsKey(storedKey(key));
    }

    public boolean containsValue(Object value)
    {
        fetch();
        return entries.containsValue(value);
    }

    public Object get(Object key)
    {
        fetch();
        return entries.get(storedKey(key));
    }

    public Object put(Object key, Object value)
    {
        fetch();
        markModified();
        return entries.put(storedKey(key), value);
    }

    public Object remove(Object key)
    {
        fetch();
        markModified();
        return entries.remove(storedKey(key));
    }

    public void putAll(Map map)
    {
        fetch();
        markModified();
        entries.putAll(map);
    }

    public void clear()
    {
        fetch();
        markModified();
        entries.clear();
    }

    public Set keySet()
    {
        fetch();
        return Collections.unmodifiableSet(entries.keySet());
    }

    public Collection values()
    {
        fetch();
        return Collections.unmodifiableCollection(entries.values());
    }

    public Set entrySet()
    {
        fetch();
        return Collections.unmodifiableSet(entries.entrySet());
    }
}
