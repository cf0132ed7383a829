// Stand-in for the object database binding: the holder a to-many relationship field gets; links live in the store.
package com.dorvevik.db.app;

import com.dorvevik.db.iapp.PToManyRelationshipManager;
import java.util.ArrayList;
import java.util.List;

public class ToManyRelationship
{
    private final PToManyRelationshipManager manager;

    public ToManyRelationship(PToManyRelationshipManager manager)
    {
        this.manager = manager;
    }

    public void add(Object target)
    {
        manager.add(target);
    }

    public void remove(Object target)
    {
        manager.remove(target);
    }

    public boolean contains(Object target)
    {
        return manager.contains(target);
    }

    public boolean includes(Object target)
    {
        return manager.contains(target);
    }

    public boolean exists()
    {
        return manager.iterator().hasNext();
    }

    public Iterator iterator()
    {
        return manager.iterator();
    }

    public Iterator scan(String predicate)
    {
        return manager.scan(predicate);
    }

    public Object[] toArray()
    {
        List<Object> members = new ArrayList<Object>();
        for (Iterator i = manager.iterator(); i.hasNext();)
        {
            members.add(i.next());
        }
        return members.toArray();
    }
}
