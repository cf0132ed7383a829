// Stand-in for the object database binding: definition of a one-to-many relationship.
package com.dorvevik.db.app;

public class OneToMany extends Relationship
{
    public OneToMany(String name, String relatedClassName, String inverseName, byte copyMode, byte direction, boolean propagateDelete, boolean propagateLock, byte storage)
    {
        super(name, inverseName, propagateDelete);
    }

    public boolean isToMany()
    {
        return true;
    }

    public boolean isInverseToMany()
    {
        return false;
    }
}
