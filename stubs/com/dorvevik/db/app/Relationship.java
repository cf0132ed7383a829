// Stand-in for the object database binding: what the four relationship definitions share: field, inverse field, delete propagation.
package com.dorvevik.db.app;

public abstract class Relationship
{
    private final String name;
    private final String inverseName;
    private final boolean propagateDelete;

    Relationship(String name, String inverseName, boolean propagateDelete)
    {
        this.name = name;
        this.inverseName = inverseName;
        this.propagateDelete = propagateDelete;
    }

    public String getName()
    {
        return name;
    }

    public String getInverseName()
    {
        return inverseName;
    }

    /** Deleting the owner also deletes the related objects. */
    public boolean propagatesDelete()
    {
        return propagateDelete;
    }

    public abstract boolean isToMany();

    public abstract boolean isInverseToMany();
}
