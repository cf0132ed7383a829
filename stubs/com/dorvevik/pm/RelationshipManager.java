// Stand-in for the object database binding: what the relationship managers share: the owner object and its definition.
package com.dorvevik.pm;

import com.dorvevik.db.app.Relationship;
import com.dorvevik.db.iapp.Persistent;
import java.util.ArrayList;
import java.util.List;

abstract class RelationshipManager
{
    private final Object owner;
    Relationship definition;

    RelationshipManager(Object owner)
    {
        this.owner = owner;
    }

    void bind(Relationship definition)
    {
        this.definition = definition;
    }

    /** The owner's persistor now; a move hands the owner a new one. */
    ooObjPersistor owner()
    {
        ooObjPersistor op = (ooObjPersistor) ((Persistent) owner).getPersistor();
        op.session().assertJoinedAndActive();
        return op;
    }

    /** The id of a related object, made persistent near the owner if it is not yet. */
    long idOf(ooObjPersistor op, Object target)
    {
        Persistent p = (Persistent) target;
        if (!op.target_isPersistent(p))
        {
            op.session().requestCluster(owner, op.clusterReason(1), p);
        }
        return op.target_connectionId(p);
    }

    List<Object> targets(ooObjPersistor op, List<Long> ids)
    {
        List<Object> result = new ArrayList<Object>();
        for (long id : ids)
        {
            result.add(op.session().objectManager().scanProvideObjOrCont(id).getTarget());
        }
        return result;
    }
}
