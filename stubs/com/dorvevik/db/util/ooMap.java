// Stand-in for the object database binding: persistent name-to-object dictionary.
package com.dorvevik.db.util;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ooObj;
import java.util.ArrayList;
import java.util.HashMap;

public class ooMap extends ooObj
{
    private HashMap<String, Object> entries = new HashMap<String, Object>();

    public ooMap()
    {
    }

    public void add(Object value, String key)
    {
        fetch();
        if (entries.containsKey(key))
        {
            throw new ObjyRuntimeException("key already in map: " + key);
        }
        markModified();
        entries.put(key, value);
    }

    public void replace(Object value, String key)
    {
        fetch();
        markModified();
        entries.put(key, value);
    }

    public void remove(String key)
    {
        fetch();
        markModified();
        entries.remove(key);
    }

    public Object lookup(String key)
    {
        fetch();
        if (!entries.containsKey(key))
        {
            throw new ObjyRuntimeException("key not in map: " + key);
        }
        return entries.get(key);
    }

    public boolean isMember(String key)
    {
        fetch();
        return entries.containsKey(key);
    }

    public Iterator keys()
    {
        fetch();
        return new Iterator(new ArrayList<String>(entries.keySet()).iterator());
    }
}
