// Stand-in for the object database binding: a database's persistor; ooDBObj delegates to it.
package com.dorvevik.pm;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ooAPObj;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooId;
import com.dorvevik.db.iapp.Persistent;

public class ooDBObjPersistor extends HasSessionPersistor
{
    private final ooDBObj target = new ooDBObj(this);

    ooDBObjPersistor(SessionPersistor sp, long connId)
    {
        session(sp);
        connectionId(connId);
        setObjIsDb();
    }

    ooDBObjPersistor(SessionPersistor sp, String name)
    {
        session(sp);
        connectionId(connection().newDB(name));
        setObjIsDb();
    }

    ooDBObjPersistor(SessionPersistor sp, String name, long initDBSize, long extendDBSize, String userName, String passWord, long addMemSize)
    {
        this(sp, name);
    }

    ooDBObjPersistor(SessionPersistor sp, String name, long initDBSize, long extendDBSize, String userName, String passWord, long addMemSize, long ooType)
    {
        this(sp, name);
    }

    ooDBObjPersistor(SessionPersistor sp, String name, long initDBSize, long extendDBSize, String userName, String passWord, long addMemSize, long ooType, int openMode)
    {
        this(sp, name);
    }

    ooDBObj getTarget()
    {
        return target;
    }

    void lock(int mode)
    {
        assertJoinedAndActive();
    }

    void makeDead()
    {
        setObjStateDead();
    }

    ooContObjPersistor provideDBIndexCont()
    {
        return defaultContainer();
    }

    private ooContObjPersistor defaultContainer()
    {
        return session().objectManager().provideCont(this, ExternalInterface.DEFAULT_CONTAINER, 0);
    }

    private void begin()
    {
        session().lockMonitor();
        assertJoinedAndActive();
    }

    private void end()
    {
        session().unlockMonitor();
    }

    public ooId getOid()
    {
        return session().oidFor(connectionId());
    }

    public String getName()
    {
        return connection().name(connectionId());
    }

    public Iterator scan(String className, String predicate)
    {
        begin();
        try
        {
            session().flushForScanWithPredicate();
            return new Iterator(new ScanItr(session(), connection().scan(connectionId(), shapeNumberFor(className), predicate)));
        } finally
        {
            end();
        }
    }

    public Object lookupObj(String name)
    {
        begin();
        try
        {
            long id = connection().ooObj_lookupObj(connectionId(), name, 0);
            if (id == -1)
            {
                throw new ObjyRuntimeException("scope name not found: " + name);
            }
            return session().objectManager().provideObjOrCont(id).getTarget();
        } finally
        {
            end();
        }
    }

    public void nameObj(Object persistent, String name)
    {
        begin();
        try
        {
            assertPersistentClass(persistent);
            Persistent p = (Persistent) persistent;
            if (p.getPersistor() == null)
            {
                cluster(persistent);
            }
            connection().ooObj_nameObjInOoObjScope(p.getPersistor().connectionId(), connectionId(), name);
        } finally
        {
            end();
        }
    }

    public void cluster(Object persistent)
    {
        begin();
        try
        {
            defaultContainer().cluster(persistent);
        } finally
        {
            end();
        }
    }

    public boolean hasContainer(String name)
    {
        begin();
        try
        {
            return connection().ooDBObj_hasContainer(connectionId(), name);
        } finally
        {
            end();
        }
    }

    public ooContObj lookupContainer(String name)
    {
        begin();
        try
        {
            return session().objectManager().provideCont(this, name, 0).getTargetCont();
        } finally
        {
            end();
        }
    }

    public ooContObj getDefaultContainer()
    {
        begin();
        try
        {
            return defaultContainer().getTargetCont();
        } finally
        {
            end();
        }
    }

    public void addContainer(ooContObj container, String name, int hash, int initialPages, int growth)
    {
        begin();
        try
        {
            session().objectManager().provideNewContPersistor(this, container, container.getClass().getName(), name, 10, initialPages, growth);
        } finally
        {
            end();
        }
    }

    public boolean hasImageIn(ooAPObj ap)
    {
        return connection().hasImageIn(connectionId(), ap.getPersistor().connectionId());
    }

    public void setImageWeight(ooAPObj ap, int weight)
    {
        if (hasImageIn(ap))
        {
            connection().setImage(connectionId(), ap.getPersistor().connectionId(), weight);
        }
    }

    public void replicate(ooAPObj ap, int weight)
    {
        connection().setImage(connectionId(), ap.getPersistor().connectionId(), weight);
    }

    public void ensureImageInQuorum(ooAPObj ap)
    {
        if (!hasImageIn(ap))
        {
            throw new ObjyRuntimeException("database " + getName() + " has no image in " + ap.getName());
        }
    }

    public void deleteImage(ooAPObj ap)
    {
        connection().deleteImage(connectionId(), ap.getPersistor().connectionId());
    }
}
