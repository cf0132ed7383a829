// Stand-in for the object database binding: a database; it delegates to its database persistor.
package com.dorvevik.db.app;

import com.dorvevik.pm.ooDBObjPersistor;

public class ooDBObj
{
    private final ooDBObjPersistor persistor;

    public ooDBObj(ooDBObjPersistor persistor)
    {
        this.persistor = persistor;
    }

    public Session getSession()
    {
        return persistor.getSession();
    }

    public long connectionId()
    {
        return persistor.connectionId();
    }

    public ooId getOid()
    {
        return persistor.getOid();
    }

    public String getName()
    {
        return persistor.getName();
    }

    public Iterator scan(String className, String predicate)
    {
        return persistor.scan(className, predicate);
    }

    public Object lookupObj(String name)
    {
        return persistor.lookupObj(name);
    }

    public void nameObj(Object persistent, String name)
    {
        persistor.nameObj(persistent, name);
    }

    public void cluster(Object persistent)
    {
        persistor.cluster(persistent);
    }

    public boolean hasContainer(String name)
    {
        return persistor.hasContainer(name);
    }

    public ooContObj lookupContainer(String name)
    {
        return persistor.lookupContainer(name);
    }

    public ooContObj getDefaultContainer()
    {
        return persistor.getDefaultContainer();
    }

    public void addContainer(ooContObj container, String name, int hash, int initialPages, int growth)
    {
        persistor.addContainer(container, name, hash, initialPages, growth);
    }

    public void addContainer(ooContObj container, int hash, String name, int initialPages, int growth)
    {
        persistor.addContainer(container, name, hash, initialPages, growth);
    }

    public boolean hasImageIn(ooAPObj ap)
    {
        return persistor.hasImageIn(ap);
    }

    public void setImageWeight(ooAPObj ap, int weight)
    {
        persistor.setImageWeight(ap, weight);
    }

    /**
     * In this stub host and path are dropped and only the partition and weight reach the
     * persistor, unlike the binding's replicate, which uses host and path to place the file of the
     * new database image.
     */
    public void replicate(ooAPObj ap, String host, String path, int weight)
    {
        persistor.replicate(ap, weight);
    }

    public void ensureImageInQuorum(ooAPObj ap)
    {
        persistor.ensureImageInQuorum(ap);
    }

    public void deleteImage(ooAPObj ap, boolean force)
    {
        persistor.deleteImage(ap);
    }
}
