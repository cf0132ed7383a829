// Stand-in for the object database binding: the typed persistors' base, with the helpers ooObjPersistor inherits.
package com.dorvevik.pm;

import com.dorvevik.db.app.ClusterReason;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.iapp.Persistent;

abstract class TypeNPersistor extends HasSessionPersistor
{
    public abstract long getTypeNumber();

    boolean target_isPersistent(Persistent p)
    {
        return p.getPersistor() != null && !p.getPersistor().isDead();
    }

    boolean target_isDead(Persistent p)
    {
        return p.getPersistor() != null && p.getPersistor().isDead();
    }

    Session target_getSession(Persistent p)
    {
        return p.getPersistor().getSession();
    }

    long target_connectionId(Persistent p)
    {
        return p.getPersistor().connectionId();
    }

    String notEmpty(String s)
    {
        return s == null || s.length() == 0 ? null : s;
    }

    ClusterReason clusterReason(int code)
    {
        return new ClusterReason();
    }

    ooObjPersistor provideObjOrCont(long connId)
    {
        return session().objectManager().provideObjOrCont(connId);
    }

    ooAPObjPersistor provideAP(long connId)
    {
        return session().objectManager().provideAP(connId);
    }
}
