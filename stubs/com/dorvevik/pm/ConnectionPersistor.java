// Stand-in for the object database binding: the process's connection to one federation: its store, class infos and sessions.
package com.dorvevik.pm;

import com.dorvevik.db.DatabaseNotFoundException;
import com.dorvevik.pm.sm.PersistentClassInfo;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConnectionPersistor
{
    private static final Map<String, ConnectionPersistor> connections = new HashMap<String, ConnectionPersistor>();

    private final ExternalInterface.Store store;
    private final Map<Long, PersistentClassInfo> classInfos = new HashMap<Long, PersistentClassInfo>();
    private final List<SessionPersistor> sessions = new ArrayList<SessionPersistor>();

    private final String key;

    private ConnectionPersistor(String key, ExternalInterface.Store store)
    {
        this.key = key;
        this.store = store;
    }

    static synchronized ConnectionPersistor open(String connectionFile)
    {
        File file = new File(connectionFile);
        if (!file.isFile())
        {
            throw new DatabaseNotFoundException("connection file not found: " + connectionFile);
        }
        String key;
        try
        {
            key = file.getCanonicalPath();
        } catch (IOException e)
        {
            key = file.getAbsolutePath();
        }
        ConnectionPersistor connection = connections.get(key);
        if (connection == null)
        {
            connection = new ConnectionPersistor(key, ExternalInterface.Store.load(new File(key + ".data")));
            connections.put(key, connection);
        }
        return connection;
    }

    static ConnectionPersistor currentPersistor()
    {
        return SessionPersistor.mySession().connectionPersistor();
    }

    ExternalInterface.Store store()
    {
        return store;
    }

    boolean getUniqueInternObjects()
    {
        return false;
    }

    synchronized PersistentClassInfo providePersistentClassInfo(long typeNumber, Object unused)
    {
        PersistentClassInfo info = classInfos.get(typeNumber);
        if (info == null)
        {
            info = new PersistentClassInfo(typeNumber, store.classFor(typeNumber));
            classInfos.put(typeNumber, info);
        }
        return info;
    }

    void addSession(SessionPersistor session)
    {
        synchronized (ConnectionPersistor.class)
        {
            synchronized (this)
            {
                sessions.add(session);
                connections.putIfAbsent(key, this);
            }
        }
    }

    /** When its last session ends the connection closes: the next open reads the store from its file. */
    void removeSession(SessionPersistor session)
    {
        synchronized (ConnectionPersistor.class)
        {
            synchronized (this)
            {
                sessions.remove(session);
                if (sessions.isEmpty())
                {
                    connections.remove(key);
                }
            }
        }
    }

    synchronized List<SessionPersistor> sessions()
    {
        return new ArrayList<SessionPersistor>(sessions);
    }
}
