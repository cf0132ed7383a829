// Stand-in for the object database binding: the federation; it delegates to the federation's persistor.
package com.dorvevik.db.app;

import com.dorvevik.pm.ooFDObjPersistor;

public class ooFDObj
{
    private final ooFDObjPersistor persistor;

    public ooFDObj(ooFDObjPersistor persistor)
    {
        this.persistor = persistor;
    }

    public Iterator scan(String className, String predicate)
    {
        return persistor.scan(className, predicate);
    }

    public Object objectFrom(ooId oid)
    {
        return persistor.objectFrom(oid.getStoreString());
    }

    public Object objectFrom(String oid)
    {
        return persistor.objectFrom(oid);
    }

    public boolean hasDB(String name)
    {
        return persistor.hasDB(name);
    }

    public ooDBObj newDB(String name)
    {
        return persistor.newDB(name);
    }

    public ooDBObj lookupDB(String name)
    {
        return persistor.lookupDB(name);
    }

    public Iterator containedAPs()
    {
        return persistor.containedAPs();
    }

    public ooAPObj newAP(String name)
    {
        return persistor.newAP(name);
    }

    public ooAPObj lookupAP(String name)
    {
        return persistor.lookupAP(name);
    }

    public ooAPObj getBootAP()
    {
        return persistor.getBootAP();
    }
}
