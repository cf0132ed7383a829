// Stand-in for the object database binding: index bookkeeping (names only: the stand-in's scans do not need indexes).
package com.dorvevik.pm;

final class Index
{
    static boolean Has(ooContObjPersistor owner, ooContObjPersistor indexCont, String indexName)
    {
        return owner.connection().hasIndex(indexCont.connectionId(), indexName);
    }

    static void Drop(ooContObjPersistor owner, ooContObjPersistor indexCont, String indexName)
    {
        owner.connection().dropIndex(indexCont.connectionId(), indexName);
    }

    static boolean Consistent(ooContObjPersistor owner, ooContObjPersistor indexCont, String indexName)
    {
        return Has(owner, indexCont, indexName);
    }

    static void Create(ooContObjPersistor owner, ooContObjPersistor indexCont, String indexName, String className, String attrList, boolean unique)
    {
        owner.connection().addIndex(indexCont.connectionId(), indexName);
    }
}
