// Stand-in for the object database binding: interface of a container's persistor.
package com.dorvevik.db.iapp;

import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ooDBObj;

public interface PooContObj extends PooObj
{
    Iterator scan(String className);

    Iterator scan(String className, String predicate);

    void addIndex(String indexName, String className, String attrList);

    void addUniqueIndex(String indexName, String className, String attrList);

    ooDBObj getDB();
}
