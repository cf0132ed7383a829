// Stand-in for the object database binding: interface of an object's persistor, through which ooObj works.
package com.dorvevik.db.iapp;

import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooId;

public interface PooObj
{
    long connectionId();

    Session getSession();

    boolean isDead();

    boolean isPersistent();

    boolean isValid();

    void fetch();

    void markModified();

    ooId getOid();

    ooContObj getContainer();

    void cluster(Object persistent);

    void move(Object near);

    void delete();

    void nameObj(Object persistent, String name);

    Object lookupObj(String name);

    int compareOoId(PooObj that);

    int hashOoId();
}
