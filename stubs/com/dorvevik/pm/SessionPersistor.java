// Stand-in for the object database binding: a session's persistor: its object manager, kernel connection, transaction state and monitor.
package com.dorvevik.pm;

import com.dorvevik.db.IsolationException;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ClusterReason;
import com.dorvevik.db.app.ClusterStrategy;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.SessionData;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooFDObj;
import com.dorvevik.db.iapp.Persistent;
import com.dorvevik.pm.sm.PersistentClassInfo;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SessionPersistor extends RootPersistor
{
    private static final ThreadLocal<SessionPersistor> joined = new ThreadLocal<SessionPersistor>();
    private static final AtomicLong transactions = new AtomicLong();
    private static final ClusterStrategy defaultStrategy = new ClusterStrategy()
    {
        public int priorityBits()
        {
            return 0;
        }

        public int containerPageLimit()
        {
            return 0;
        }

        public Object newContainer(ooContObj current)
        {
            return current;
        }
    };

    private final Session target;
    private final ConnectionPersistor connectionPersistor;
    private final ExternalInterface connection;
    private final ObjectManager objectManager;
    private final ReentrantLock monitor = new ReentrantLock();
    private final ooFDObj fd;
    private int nestCount;
    private long transactionID;

    private SessionPersistor(ConnectionPersistor connectionPersistor, Session target)
    {
        this.connectionPersistor = connectionPersistor;
        this.target = target;
        this.connection = new ExternalInterface(connectionPersistor);
        this.objectManager = new ObjectManager(this);
        this.fd = new ooFDObj(new ooFDObjPersistor(this));
        connectionPersistor.addSession(this);
    }

    public static SessionPersistor open(String connectionFile, Session target)
    {
        return new SessionPersistor(ConnectionPersistor.open(connectionFile), target);
    }

    static SessionPersistor mySession()
    {
        return joined.get();
    }

    ObjectManager objectManager()
    {
        return objectManager;
    }

    ConnectionPersistor connectionPersistor()
    {
        return connectionPersistor;
    }

    ExternalInterface connection()
    {
        return connection;
    }

    Session getTarget()
    {
        return target;
    }

    // transactions

    public void begin()
    {
        lockMonitor();
        try
        {
            if (nestCount == 0)
            {
                transactionID = transactions.incrementAndGet();
                connection.begin();
            }
            nestCount++;
            joined.set(this);
        } finally
        {
            unlockMonitor();
        }
    }

    public void commit()
    {
        lockMonitor();
        try
        {
            if (nestCount == 0)
            {
                throw new ObjyRuntimeException("commit without an active transaction");
            }
            if (nestCount > 1)
            {
                nestCount--;
                return;
            }
            try
            {
                objectManager.flush(1);
            } catch (UserCodeUnexpectedException e)
            {
                throw e.getSpecificRuntimeException();
            }
            connection.commit();
            nestCount = 0;
            objectManager.commit_cleanup();
        } finally
        {
            unlockMonitor();
        }
    }

    public void abort()
    {
        lockMonitor();
        try
        {
            if (nestCount == 0)
            {
                return;
            }
            connection.abort();
            nestCount = 0;
            objectManager.abort_cleanup();
        } finally
        {
            unlockMonitor();
        }
    }

    public void terminate()
    {
        abort();
        objectManager.terminate();
        connectionPersistor.removeSession(this);
        if (joined.get() == this)
        {
            joined.remove();
        }
    }

    public boolean isOpen()
    {
        return nestCount > 0;
    }

    public int nestCount()
    {
        return nestCount;
    }

    long getTransactionID()
    {
        return transactionID;
    }

    public ooFDObj getFD()
    {
        return fd;
    }

    long fdConnectionId()
    {
        return connection.fdConnectionId();
    }

    public SessionData getSessionData(String key)
    {
        return objectManager.getSessionData(key);
    }

    public void setSessionData(String key, SessionData data)
    {
        objectManager.setSessionData(key, data);
    }

    // The store is local, unlocked and scanned without indexes: these settings change nothing.

    public void setAllowNonQuorumRead()
    {
    }

    public void setOpenMode(int mode)
    {
    }

    public void setOfflineMode(int mode)
    {
    }

    public void setRPCTimeout(long millis)
    {
    }

    public void setUseIndex(boolean useIndex)
    {
    }

    // monitor and assertions

    void lockMonitor()
    {
        monitor.lock();
    }

    void unlockMonitor()
    {
        monitor.unlock();
    }

    void assertJoined()
    {
    }

    void assertJoinedAndActive()
    {
        if (!isOpen())
        {
            throw new ObjyRuntimeException("no active transaction");
        }
    }

    void assertJoinedAndActiveForLockedSession()
    {
        assertJoinedAndActive();
    }

    void assertNotInBegin()
    {
    }

    void assertInSameSession()
    {
    }

    void assertInSameSession(SessionPersistor sp)
    {
        assertInSameSession(this, sp);
    }

    void assertInSameSession(Session s)
    {
        assertInSameSession(target, s);
    }

    void assertInSameSession(SessionPersistor a, SessionPersistor b)
    {
        if (a != b)
        {
            throw new IsolationException("object cannot be from different session.");
        }
    }

    void assertInSameSession(Session a, Session b)
    {
        if (a != b)
        {
            throw new IsolationException("object cannot be from different session.");
        }
    }

    // configuration

    int getFetchErrorFormat()
    {
        return 0;
    }

    ClusterStrategy getClusterStrategy()
    {
        return defaultStrategy;
    }

    boolean isDeadenObjectsInExternallyModifiedContainers()
    {
        return false;
    }

    long getAutoFlushThreshold()
    {
        return 0;
    }

    boolean getDeadenObjectsAfterCommit()
    {
        return false;
    }

    boolean getFlushCacheAfterCommit()
    {
        return false;
    }

    PrintStream getOut()
    {
        return System.out;
    }

    // schema

    PersistentClassInfo providePersistentClassInfo(long typeNumber)
    {
        return connectionPersistor.providePersistentClassInfo(typeNumber, null);
    }

    PersistentClassInfo providePersistentClassInfo(String className)
    {
        return connectionPersistor.providePersistentClassInfo(connection.typeNumberFor(className), null);
    }

    PersistentClassInfo providePersistentClassInfo(Class cls)
    {
        return providePersistentClassInfo(cls.getName());
    }

    long shapeNumberFor(String className)
    {
        return connection.typeNumberFor(className);
    }

    // clustering

    void tryCreate(Object persistent, ooObjPersistor near, int priorityBits, int unused, Object none, int containerPageLimit, ClusterStrategy strategy)
    {
        near.cluster(persistent, priorityBits, containerPageLimit);
    }

    public void requestCluster(Object cluster, ClusterReason reason, Persistent obj)
    {
        requestCluster(cluster, reason, obj, false);
    }

    void requestCluster(Object cluster, ClusterReason reason, Persistent obj, boolean flag)
    {
        ((ooObjPersistor) ((Persistent) cluster).getPersistor()).cluster(obj);
    }

    com.dorvevik.db.app.ooId oidFor(long connId)
    {
        return connection.oidFor(connId);
    }

    com.dorvevik.db.app.ooId oidFor(long connId, boolean forRead)
    {
        return connection.oidFor(connId);
    }

    boolean isArrayRectangular(Object array, int dims)
    {
        return java.lang.reflect.Array.getLength(array) == 0 || objectManager.isArrayRectangular(array, dims - 1, 0);
    }

    void removeObjectAndMakeDeadInAllSessions(ooObjPersistor op)
    {
        for (SessionPersistor sp : connectionPersistor.sessions())
        {
            sp.objectManager.removeObjectAndMakeDead(op);
        }
    }

    void refresh_cleanup()
    {
        // the stand-in keeps no per-refresh state
    }

    void flushContainer(long contConnId)
    {
        try
        {
            objectManager.flushContainer(contConnId);
        } catch (UserCodeUnexpectedException e)
        {
            throw e.getSpecificRuntimeException();
        }
    }

    void flushForScanWithPredicate()
    {
        try
        {
            objectManager.flush(4);
        } catch (UserCodeUnexpectedException e)
        {
            throw e.getSpecificRuntimeException();
        }
    }

    // same-name delegations to the object manager

    void deadenObjectsInExternallyModifiedContainers(ooObjPersistor op)
    {
        objectManager.deadenObjectsInExternallyModifiedContainers(op);
    }

    ooContObjPersistor provideNewContPersistor(Object target, ooContObjPersistor near)
    {
        return objectManager.provideNewContPersistor(target, near);
    }

    ooObjPersistor provideNewObjPersistor(Object target, ooObjPersistor near, int priorityBits, int pageLimit)
    {
        return objectManager.provideNewObjPersistor(target, near, priorityBits, pageLimit);
    }

    void removeObject(ooObjPersistor op)
    {
        objectManager.removeObject(op);
    }

    boolean isNewObject(ooObjPersistor op)
    {
        return objectManager.isNewObject(op);
    }

    void addToDirtyList(ooObjPersistor op)
    {
        objectManager.addToDirtyList(op);
    }

    void removeFromDirtyList(ooObjPersistor op)
    {
        objectManager.removeFromDirtyList(op);
    }

    void deleteReference(Object o)
    {
        objectManager.deleteReference(o);
    }

    void dropCachedReference(Object o)
    {
        objectManager.dropCachedReference(o);
    }

    ooContObjPersistor provideCont(long connId)
    {
        return objectManager.provideCont(connId);
    }

    ooObjPersistor provideObj(long connId, long typeNumber)
    {
        return objectManager.provideObj(connId, typeNumber);
    }

    ooDBObjPersistor provideDB(long connId)
    {
        return objectManager.provideDB(connId);
    }

    Object internObject(Object o, long connId)
    {
        return objectManager.internObject(o, connId);
    }

    long provideConnectionIdForObject(Object o, long shapeId, ooObjPersistor near)
    {
        return objectManager.provideConnectionIdForObject(o, shapeId, near);
    }

    Object provideArrayObject(long connId, Class type, int[] dims)
    {
        return objectManager.provideArrayObject(connId, type, dims);
    }

    Object provideArrayObject(long connId, Class type, int length)
    {
        return objectManager.provideArrayObject(connId, type, length);
    }

    ooObjPersistor addNewCopyObject(long connId, long typeNumber)
    {
        return objectManager.addNewCopyObject(connId, typeNumber);
    }

    void addMovedObject(ooObjPersistor newOp, ooObjPersistor oldOp)
    {
        objectManager.addMovedObject(newOp, oldOp);
    }

    void containerRefetch(ooObjPersistor op)
    {
        objectManager.containerRefetch(op);
    }

    void addToDeactivateList(ooObjPersistor op)
    {
        objectManager.addToDeactivateList(op);
    }

    void deleteContainer(ooContObjPersistor cont, long connId)
    {
        objectManager.deleteContainer(cont, connId);
    }

    void containerObjectsMarkFetchRequired(long contConnId)
    {
        objectManager.containerObjectsMarkFetchRequired(contConnId);
    }
}
