// Stand-in for the object database binding: what the four relationship definitions share: field, related class, inverse field.
package com.dorvevik.db.app;

public abstract class Relationship
{
    private final String name;
    private final String relatedClassName;
    private final String inverseName;

    Relationship(String name, String relatedClassName, String inverseName)
    {
        this.name = name;
        this.relatedClassName = relatedClassName;
        this.inverseName = inverseName;
    }

    public String getName()
    {
        return name;
    }

    public String getRelatedClassName()
    {
        return relatedClassName;
    }

    public String getInverseName()
    {
        return inverseName;
    }

    public abstract boolean isToMany();

    public abstract boolean isInverseToMany();
}
