// Stand-in for the object database binding: definition of a many-to-many relationship.
package com.dorvevik.db.app;

public class ManyToMany extends Relationship
{
    public ManyToMany(String name, String relatedClassName, String inverseName, byte copyMode, byte direction, boolean propagateDelete, boolean propagateLock, byte storage)
    {
        super(name, inverseName, propagateDelete);
    }

    public boolean isToMany()
    {
        return true;
    }

    public boolean isInverseToMany()
    {
        return true;
    }
}
