// Stand-in for the object database binding: an autonomous partition's persistor; ooAPObj delegates to it.
package com.dorvevik.pm;

import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ooAPObj;
import com.dorvevik.db.iapp.PooAPObj;
import java.util.ArrayList;
import java.util.List;

public class ooAPObjPersistor extends HasSessionPersistor implements PooAPObj
{
    private final ooAPObj target = new ooAPObj(this);

    ooAPObjPersistor(SessionPersistor sp, long connId)
    {
        session(sp);
        connectionId(connId);
        setObjIsAp();
    }

    ooAPObjPersistor(SessionPersistor sp, String name, String dbName, String userName, String passWord)
    {
        session(sp);
        connectionId(connection().newAP(name));
        setObjIsAp();
    }

    ooAPObjPersistor(SessionPersistor sp, String name, String dbName, String userName, String passWord, String catalog, String schema, String table, String defPath, int traverseRelMode)
    {
        this(sp, name, dbName, userName, passWord);
    }

    ooAPObj getTarget()
    {
        return target;
    }

    void makeDead()
    {
        setObjStateDead();
    }

    public String getName()
    {
        return connection().name(connectionId());
    }

    public long getNumber()
    {
        return connection().number(connectionId());
    }

    public boolean isOnline()
    {
        return connection().isOnline(connectionId());
    }

    public void setOnline(boolean online)
    {
        connection().setOnline(connectionId(), online);
    }

    public boolean isAccessible()
    {
        return isOnline();
    }

    public Iterator imagesContainedIn()
    {
        List<Object> dbs = new ArrayList<Object>();
        for (long id : connection().imagesIn(connectionId()))
        {
            dbs.add(session().provideDB(id).getTarget());
        }
        return new Iterator(dbs.iterator());
    }
}
