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
        return entries.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        fetch();
        return entries.containsValue(value);
    }

    public Object get(Object key)
    {
        fetch();
        return entries.get(key);
    }

    public Object put(Object key, Object value)
    {
        fetch();
        markModified();
        return entries.put(key, value);
    }

    public Object remove(Object key)
    {
        fetch();
        markModified();
        return entries.remove(key);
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
