// Stand-in for the object database binding: the persistor every dead object holds.
package com.dorvevik.pm;

import com.dorvevik.db.ObjectIsDeadException;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooId;
import com.dorvevik.db.iapp.PooObj;

final class DeadObjPersistor implements PooObj
{
    private static final DeadObjPersistor DEAD = new DeadObjPersistor();

    static DeadObjPersistor dead()
    {
        return DEAD;
    }

    private static ObjectIsDeadException error()
    {
        return new ObjectIsDeadException("Attempted persistent operation on dead object");
    }

    public long connectionId()
    {
        throw error();
    }

    public Session getSession()
    {
        throw error();
    }

    public boolean isDead()
    {
        return true;
    }

    public boolean isPersistent()
    {
        return false;
    }

    public boolean isValid()
    {
        return false;
    }

    public void fetch()
    {
        throw error();
    }

    public void markModified()
    {
        throw error();
    }

    public ooId getOid()
    {
        throw error();
    }

    public ooContObj getContainer()
    {
        throw error();
    }

    public void cluster(Object persistent)
    {
        throw error();
    }

    public void move(Object near)
    {
        throw error();
    }

    public void delete()
    {
        throw error();
    }

    public void nameObj(Object persistent, String name)
    {
        throw error();
    }

    public Object lookupObj(String name)
    {
        throw error();
    }

    public int compareOoId(PooObj that)
    {
        throw error();
    }

    public int hashOoId()
    {
        throw error();
    }
}
