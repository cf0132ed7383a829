// Stand-in for the object database binding: definition of a one-to-one relationship.
package com.dorvevik.db.app;

public class OneToOne extends Relationship
{
    public OneToOne(String name, String relatedClassName, String inverseName, byte copyMode, byte direction, boolean propagateDelete, boolean propagateLock, byte storage)
    {
        super(name, inverseName, propagateDelete);
    }

    public boolean isToMany()
    {
        return false;
    }

    public boolean isInverseToMany()
    {
        return false;
    }
}
