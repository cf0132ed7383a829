// Stand-in for the object database binding: an object identifier, written "#database-container-type-object".
package com.dorvevik.db.app;

public class ooId implements java.io.Serializable
{
    protected final long database;
    protected final long container;
    protected final long typeN;
    protected final long object;

    public ooId(long database, long container, long typeN, long object)
    {
        this.database = database;
        this.container = container;
        this.typeN = typeN;
        this.object = object;
    }

    public String getStoreString()
    {
        return "#" + database + "-" + container + "-" + typeN + "-" + object;
    }
}
