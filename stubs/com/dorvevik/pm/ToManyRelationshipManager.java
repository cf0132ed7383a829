// Stand-in for the object database binding: the persistor side of a to-many relationship; its links live in the store.
package com.dorvevik.pm;

import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.iapp.PToManyRelationshipManager;
import com.dorvevik.db.iapp.Persistent;

class ToManyRelationshipManager extends RelationshipManager implements PToManyRelationshipManager
{
    ToManyRelationshipManager(boolean refResolver, long id, ooObjPersistor owner)
    {
        super(owner.getRawTarget());
    }

    public void add(Object target)
    {
        ooObjPersistor op = owner();
        op.connection().link(op.connectionId(), definition, idOf(op, target));
    }

    public void remove(Object target)
    {
        ooObjPersistor op = owner();
        if (op.target_isPersistent((Persistent) target))
        {
            op.connection().unlink(op.connectionId(), definition, op.target_connectionId((Persistent) target));
        }
    }

    public boolean contains(Object target)
    {
        ooObjPersistor op = owner();
        return op.target_isPersistent((Persistent) target)
            && op.connection().links(op.connectionId(), definition.getName()).contains(op.target_connectionId((Persistent) target));
    }

    public Iterator iterator()
    {
        ooObjPersistor op = owner();
        return new Iterator(targets(op, op.connection().links(op.connectionId(), definition.getName())).iterator());
    }

    public Iterator scan(String predicate)
    {
        ooObjPersistor op = owner();
        op.session().flushForScanWithPredicate();
        return new Iterator(targets(op, op.connection().scanLinks(op.connectionId(), definition.getName(), predicate)).iterator());
    }
}
