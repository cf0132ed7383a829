// Stand-in for the object database binding: a session on a federation; it delegates to its session persistor.
package com.dorvevik.db.app;

import com.dorvevik.db.iapp.Persistent;
import com.dorvevik.pm.SessionPersistor;

public class Session
{
    private static final ThreadLocal<Session> current = new ThreadLocal<Session>();

    private final SessionPersistor persistor;

    public Session(String connectionFile)
    {
        persistor = SessionPersistor.open(connectionFile, this);
    }

    public static Session getCurrent()
    {
        return current.get();
    }

    public void begin()
    {
        persistor.begin();
        current.set(this);
    }

    public void commit()
    {
        persistor.commit();
    }

    public void abort()
    {
        persistor.abort();
    }

    public void terminate()
    {
        persistor.terminate();
        if (current.get() == this)
        {
            current.remove();
        }
    }

    public boolean isOpen()
    {
        return persistor.isOpen();
    }

    public int nestCount()
    {
        return persistor.nestCount();
    }

    public ooFDObj getFD()
    {
        return persistor.getFD();
    }

    public SessionData getSessionData(String key)
    {
        return persistor.getSessionData(key);
    }

    public void setSessionData(String key, SessionData data)
    {
        persistor.setSessionData(key, data);
    }

    public void requestCluster(Object near, ClusterReason reason, Persistent persistent)
    {
        persistor.requestCluster(near, reason, persistent);
    }

    public void setAllowNonQuorumRead()
    {
        persistor.setAllowNonQuorumRead();
    }

    public void setOpenMode(int mode)
    {
        persistor.setOpenMode(mode);
    }

    public void setOfflineMode(int mode)
    {
        persistor.setOfflineMode(mode);
    }

    public void setRPCTimeout(long millis)
    {
        persistor.setRPCTimeout(millis);
    }

    public void setUseIndex(boolean useIndex)
    {
        persistor.setUseIndex(useIndex);
    }
}
