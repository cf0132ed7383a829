// Stand-in for the object database binding: the holder a to-one relationship field gets; links live in the store.
package com.dorvevik.db.app;

import com.dorvevik.db.iapp.PToOneRelationshipManager;

public class ToOneRelationship
{
    private final PToOneRelationshipManager manager;

    public ToOneRelationship(PToOneRelationshipManager manager)
    {
        this.manager = manager;
    }

    public Object get()
    {
        return manager.get();
    }

    public boolean exists()
    {
        return manager.get() != null;
    }

    public void form(Object target)
    {
        manager.form(target);
    }

    public void clear()
    {
        manager.clear();
    }
}
