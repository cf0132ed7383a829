// Stand-in for the object database binding: the federation's persistor; ooFDObj delegates to it.
package com.dorvevik.pm;

import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ooAPObj;
import com.dorvevik.db.app.ooDBObj;
import java.util.ArrayList;
import java.util.List;

public class ooFDObjPersistor extends HasSessionPersistor
{
    ooFDObjPersistor(SessionPersistor sp)
    {
        session(sp);
        connectionId(connection().fdConnectionId());
    }

    private ObjectManager om()
    {
        session().lockMonitor();
        assertJoinedAndActive();
        return session().objectManager();
    }

    public Iterator scan(String className, String predicate)
    {
        try
        {
            om();
            session().flushForScanWithPredicate();
            return new Iterator(new ScanItr(session(), connection().scan(connectionId(), shapeNumberFor(className), predicate)));
        } finally
        {
            session().unlockMonitor();
        }
    }

    /** The object of an id; one this session already holds is handed out again, as scans do. */
    public Object objectFrom(String oid)
    {
        try
        {
            ObjectManager om = om();
            long id = connection().ooObj_getConnIdFor(ooId.oidFrom(oid), true);
            Object held = connection().heldTarget(om, id);
            return held != null ? held : om.objectFrom(oid, 0);
        } finally
        {
            session().unlockMonitor();
        }
    }

    public boolean hasDB(String name)
    {
        try
        {
            return om().hasDB(name);
        } finally
        {
            session().unlockMonitor();
        }
    }

    public ooDBObj lookupDB(String name)
    {
        try
        {
            return om().provideDB(name).getTarget();
        } finally
        {
            session().unlockMonitor();
        }
    }

    public ooDBObj newDB(String name)
    {
        try
        {
            return om().newDB(name).getTarget();
        } finally
        {
            session().unlockMonitor();
        }
    }

    public Iterator containedAPs()
    {
        try
        {
            ObjectManager om = om();
            List<Object> aps = new ArrayList<Object>();
            for (long id : connection().partitions())
            {
                aps.add(om.provideAP(id).getTarget());
            }
            return new Iterator(aps.iterator());
        } finally
        {
            session().unlockMonitor();
        }
    }

    public ooAPObj newAP(String name)
    {
        try
        {
            return om().newAP(name, null, null, null).getTarget();
        } finally
        {
            session().unlockMonitor();
        }
    }

    public ooAPObj lookupAP(String name)
    {
        try
        {
            return om().provideAP(name).getTarget();
        } finally
        {
            session().unlockMonitor();
        }
    }

    public ooAPObj getBootAP()
    {
        try
        {
            return om().provideAP(connection().bootAP()).getTarget();
        } finally
        {
            session().unlockMonitor();
        }
    }
}
