// Stand-in for the object database binding: the persistor side of a to-one relationship; its link lives in the store.
package com.dorvevik.pm;

import com.dorvevik.db.iapp.PToOneRelationshipManager;
import com.dorvevik.db.iapp.PooObj;
import java.util.List;

class ToOneRelationshipManager extends RelationshipManager implements PToOneRelationshipManager
{
    ToOneRelationshipManager(boolean refResolver, long id, PooObj owner)
    {
        super(((ooObjPersistor) owner).getRawTarget());
    }

    public Object get()
    {
        ooObjPersistor op = owner();
        List<Object> targets = targets(op, op.connection().links(op.connectionId(), definition.getName()));
        return targets.isEmpty() ? null : targets.get(0);
    }

    public void form(Object target)
    {
        ooObjPersistor op = owner();
        op.connection().link(op.connectionId(), definition, idOf(op, target));
    }

    public void clear()
    {
        ooObjPersistor op = owner();
        for (long id : op.connection().links(op.connectionId(), definition.getName()))
        {
            op.connection().unlink(op.connectionId(), definition, id);
        }
    }
}
