// Stand-in for the object database binding: a persistent container; it delegates to its container persistor.
package com.dorvevik.db.app;

import com.dorvevik.db.iapp.PooContObj;

public class ooContObj extends ooObj
{
    public ooContObj()
    {
    }

    private PooContObj contPersistor()
    {
        return (PooContObj) persistor();
    }

    public Iterator scan(String className)
    {
        return contPersistor().scan(className);
    }

    public Iterator scan(String className, String predicate)
    {
        return contPersistor().scan(className, predicate);
    }

    public Object lookupObj(String name)
    {
        return persistor().lookupObj(name);
    }

    public void nameObj(Object persistent, String name)
    {
        persistor().nameObj(persistent, name);
    }

    public void addIndex(String indexName, String className, String attrList)
    {
        contPersistor().addIndex(indexName, className, attrList);
    }

    public void addUniqueIndex(String indexName, String className, String attrList)
    {
        contPersistor().addUniqueIndex(indexName, className, attrList);
    }

    public ooDBObj getDB()
    {
        return contPersistor().getDB();
    }
}
