// Stand-in for the object database binding: the kernel, an in-memory store saved beside the connection file.
package com.dorvevik.pm;

import com.dorvevik.db.ObjectNotFoundException;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.Relationship;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.iapp.PToManyRelationshipManager;
import com.dorvevik.db.iapp.PToOneRelationshipManager;
import com.dorvevik.db.iapp.Persistent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * One instance per session. Reads see the session's own changes over the committed store;
 * writes go to the session's change set, which commit() applies to the store and saves.
 */
class ExternalInterface
{
    static final int FD = 0, AP = 1, DB = 2, CONT = 3, OBJ = 4;
    static final String DEFAULT_CONTAINER = "_ooDefaultContObj";

    private static final AtomicLong relationshipKeys = new AtomicLong();
    private static final Map<Class, List<Field>> fieldCache = new ConcurrentHashMap<Class, List<Field>>();
    private static final Map<Class, List<Field>> relationshipCache = new ConcurrentHashMap<Class, List<Field>>();

    private final Store store;
    private final Map<Long, Rec> changes = new HashMap<Long, Rec>();
    private final Set<Long> touched = new HashSet<Long>();
    private Vector fetchErrors;

    ExternalInterface(ConnectionPersistor connection)
    {
        this.store = connection.store();
    }

    // ------------------------------------------------------------------ the store

    static final class Rec implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final long id;
        final int kind;
        long type;
        long parent;
        String name = "";
        long number;
        int version = 1;
        boolean online = true;
        HashMap<String, Object> fields = new HashMap<String, Object>();
        HashMap<String, ArrayList<Long>> links = new HashMap<String, ArrayList<Long>>();
        HashMap<String, Long> names = new HashMap<String, Long>();
        HashMap<Long, Integer> images = new HashMap<Long, Integer>();
        HashSet<String> indexes = new HashSet<String>();

        Rec(long id, int kind, long type, long parent)
        {
            this.id = id;
            this.kind = kind;
            this.type = type;
            this.parent = parent;
        }

        Rec copy(long newId)
        {
            Rec r = new Rec(newId, kind, type, parent);
            r.name = name;
            r.number = number;
            r.version = version;
            r.online = online;
            r.fields = new HashMap<String, Object>(fields);
            for (Map.Entry<String, ArrayList<Long>> e : links.entrySet())
            {
                r.links.put(e.getKey(), new ArrayList<Long>(e.getValue()));
            }
            r.names = new HashMap<String, Long>(names);
            r.images = new HashMap<Long, Integer>(images);
            r.indexes = new HashSet<String>(indexes);
            return r;
        }
    }

    /** A stored reference to a persistent object. */
    static final class Ref implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final long id;

        Ref(long id)
        {
            this.id = id;
        }
    }

    /** A stored array of objects, a collection or a map, element by element. */
    static final class Stored implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final String className;
        final ArrayList<Object> items = new ArrayList<Object>();

        Stored(String className)
        {
            this.className = className;
        }
    }

    static final class Store implements Serializable
    {
        private static final long serialVersionUID = 1L;

        transient File file;
        long nextId = 1;
        long nextType = 10001;
        long fdId;
        final HashMap<Long, Rec> recs = new HashMap<Long, Rec>();
        final HashMap<String, Long> typeNumbers = new HashMap<String, Long>();
        final HashMap<Long, String> typeNames = new HashMap<Long, String>();

        static Store load(File file)
        {
            Store store;
            if (file.isFile())
            {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
                {
                    store = (Store) in.readObject();
                } catch (IOException | ClassNotFoundException e)
                {
                    throw new ObjyRuntimeException("cannot read " + file + ": " + e);
                }
            } else
            {
                store = new Store();
                store.type(1001L, "com.dorvevik.db.app.ooObj");
                store.type(1002L, "com.dorvevik.db.app.ooContObj");
                store.type(1003L, "com.dorvevik.db.app.ooFDObj");
                store.type(1004L, "com.dorvevik.db.app.ooDBObj");
                store.type(1009L, "com.dorvevik.db.app.ooAPObj");
                store.type(4001L, "com.dorvevik.db.util.ooMap");
                store.type(4034L, "com.dorvevik.db.util.ooHashMapX");
                store.type(4040L, "com.dorvevik.db.util.ooTreeSetX");
                store.fdId = store.nextId++;
                store.recs.put(store.fdId, new Rec(store.fdId, FD, 1003L, 0));
                Rec ap = new Rec(store.nextId++, AP, 1009L, store.fdId);
                ap.name = file.getName().replaceAll("\\.data$", "");
                ap.number = 1;
                store.recs.put(ap.id, ap);
            }
            store.file = file;
            return store;
        }

        private void type(long number, String className)
        {
            typeNumbers.put(className, number);
            typeNames.put(number, className);
        }

        synchronized long typeNumberFor(String className)
        {
            Long number = typeNumbers.get(className);
            if (number == null)
            {
                number = nextType++;
                type(number, className);
            }
            return number;
        }

        synchronized Class classFor(long typeNumber)
        {
            String name = typeNames.get(typeNumber);
            try
            {
                return name == null ? null : Class.forName(name);
            } catch (ClassNotFoundException e)
            {
                return null;
            }
        }

        synchronized long newId()
        {
            return nextId++;
        }

        void save()
        {
            File temp = new File(file.getPath() + ".tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp)))
            {
                out.writeObject(this);
            } catch (IOException e)
            {
                throw new ObjyRuntimeException("cannot write " + file + ": " + e);
            }
            if (!temp.renameTo(file))
            {
                file.delete();
                temp.renameTo(file);
            }
        }
    }

    // ------------------------------------------------------------------ records, transactions

    private Rec read(long id)
    {
        synchronized (store)
        {
            return changes.containsKey(id) ? changes.get(id) : store.recs.get(id);
        }
    }

    private Rec existing(long id)
    {
        Rec r = read(id);
        if (r == null)
        {
            throw new ObjectNotFoundException("Invalid object reference " + id);
        }
        return r;
    }

    private Rec write(long id)
    {
        synchronized (store)
        {
            Rec r = changes.get(id);
            if (r == null)
            {
                r = existing(id).copy(id);
                changes.put(id, r);
            }
            return r;
        }
    }

    private Rec create(int kind, long type, long parent)
    {
        Rec r = new Rec(store.newId(), kind, type, parent);
        synchronized (store)
        {
            changes.put(r.id, r);
        }
        return r;
    }

    private List<Rec> all()
    {
        synchronized (store)
        {
            Set<Long> ids = new TreeSet<Long>(store.recs.keySet());
            ids.addAll(changes.keySet());
            List<Rec> result = new ArrayList<Rec>();
            for (Long id : ids)
            {
                Rec r = read(id);
                if (r != null)
                {
                    result.add(r);
                }
            }
            return result;
        }
    }

    /** The ids of the records that pass the test. */
    private List<Long> ids(Predicate<Rec> test)
    {
        List<Long> result = new ArrayList<Long>();
        for (Rec r : all())
        {
            if (test.test(r))
            {
                result.add(r.id);
            }
        }
        return result;
    }

    /** The id of the first record that passes the test, or -1. */
    private long first(Predicate<Rec> test)
    {
        List<Long> found = ids(test);
        return found.isEmpty() ? -1 : found.get(0);
    }

    /** The highest number among the records that pass the test, 0 if none does. */
    private long highestNumber(Predicate<Rec> test)
    {
        long number = 0;
        for (long id : ids(test))
        {
            number = Math.max(number, read(id).number);
        }
        return number;
    }

    void begin()
    {
        changes.clear();
        touched.clear();
    }

    /**
     * Each changed record replaces the committed one without checking whether another session
     * committed that record in the meantime. Since no locks are taken here, the later commit wins,
     * whereas the kernel keeps concurrent updaters apart through its locks.
     */
    void commit()
    {
        synchronized (store)
        {
            if (!changes.isEmpty())
            {
                for (Map.Entry<Long, Rec> e : changes.entrySet())
                {
                    Rec committed = store.recs.get(e.getKey());
                    if (e.getValue() == null)
                    {
                        store.recs.remove(e.getKey());
                    } else
                    {
                        if (committed != null)
                        {
                            e.getValue().version = Math.max(committed.version, e.getValue().version);
                        }
                        store.recs.put(e.getKey(), e.getValue());
                    }
                }
                for (Long id : touched)
                {
                    Rec cont = store.recs.get(id);
                    if (cont != null)
                    {
                        cont.version++;
                    }
                }
                store.save();
            }
        }
        begin();
    }

    void abort()
    {
        begin();
    }

    long fdConnectionId()
    {
        return store.fdId;
    }

    long typeNumberFor(String className)
    {
        return store.typeNumberFor(className);
    }

    private Class classOf(long type)
    {
        Class c = store.classFor(type);
        return c == null ? Object.class : c;
    }

    private long containerOf(long id)
    {
        Rec r = existing(id);
        return r.kind == OBJ ? r.parent : r.kind == CONT ? r.id : -1;
    }

    private long databaseOf(long id)
    {
        Rec r = existing(id);
        if (r.kind == OBJ)
        {
            r = existing(r.parent);
        }
        return r.kind == CONT ? r.parent : r.kind == DB ? r.id : -1;
    }

    com.dorvevik.db.app.ooId oidFor(long connId)
    {
        Rec r = existing(connId);
        long cont = r.kind == OBJ ? r.parent : r.kind == CONT ? r.id : 0;
        long db = cont != 0 ? existing(cont).parent : r.kind == DB ? r.id : 0;
        return new ooId(db == 0 ? 0 : existing(db).number, cont == 0 ? 0 : existing(cont).number, r.type, r.id);
    }

    // ------------------------------------------------------------------ federation, databases, partitions

    private Rec newContainer(long dbId, long type, String name)
    {
        Rec db = existing(dbId);
        if (name != null && name.length() > 0 && containerNamed(dbId, name) != -1)
        {
            throw new ObjyRuntimeException("container " + name + " already exists");
        }
        Rec cont = create(CONT, type, db.id);
        cont.name = name == null ? "" : name;
        cont.number = highestNumber(r -> r.kind == CONT && r.parent == db.id) + 1;
        touched.add(cont.id);
        return cont;
    }

    long newDB(String name)
    {
        if (ooFDObj_hasDB(store.fdId, name) != -1)
        {
            throw new ObjyRuntimeException("db: " + name + " already exists");
        }
        Rec db = create(DB, 1004L, store.fdId);
        db.name = name;
        db.number = highestNumber(r -> r.kind == DB) + 1;
        db.images.put(bootAP(), 1);
        newContainer(db.id, 1002L, DEFAULT_CONTAINER);
        return db.id;
    }

    long newAP(String name)
    {
        if (ooFDObj_hasAP(store.fdId, name) != -1)
        {
            throw new ObjyRuntimeException("ap: " + name + " already exists");
        }
        Rec ap = create(AP, 1009L, store.fdId);
        ap.name = name;
        ap.number = highestNumber(r -> r.kind == AP) + 1;
        return ap.id;
    }

    long bootAP()
    {
        return first(r -> r.kind == AP && r.number == 1);
    }

    List<Long> partitions()
    {
        return ids(r -> r.kind == AP);
    }

    String name(long id)
    {
        return existing(id).name;
    }

    long number(long id)
    {
        return existing(id).number;
    }

    boolean isOnline(long apId)
    {
        return existing(apId).online;
    }

    void setOnline(long apId, boolean online)
    {
        write(apId).online = online;
    }

    List<Long> imagesIn(long apId)
    {
        return ids(r -> r.kind == DB && r.images.containsKey(apId));
    }

    boolean hasImageIn(long dbId, long apId)
    {
        return existing(dbId).images.containsKey(apId);
    }

    void setImage(long dbId, long apId, int weight)
    {
        write(dbId).images.put(apId, weight);
    }

    void deleteImage(long dbId, long apId)
    {
        write(dbId).images.remove(apId);
    }

    long ooFDObj_hasDB(long fdId, String dbName)
    {
        return first(r -> r.kind == DB && r.name.equals(dbName));
    }

    long ooFDObj_hasDB(long fdId, int dbNumber)
    {
        return first(r -> r.kind == DB && r.number == dbNumber);
    }

    long ooFDObj_hasAP(long fdId, String apName)
    {
        return first(r -> r.kind == AP && r.name.equals(apName));
    }

    private long containerNamed(long dbId, String name)
    {
        return first(r -> r.kind == CONT && r.parent == dbId && r.name.equals(name));
    }

    private long containerNumbered(long dbId, int number)
    {
        return first(r -> r.kind == CONT && r.parent == dbId && r.number == number);
    }

    long ooDBObj_connectionIdForContainer(long dbId, String contName, int mode)
    {
        return containerNamed(dbId, contName);
    }

    long ooDBObj_connectionIdForContainer(long dbId, int contNumber, int mode)
    {
        return containerNumbered(dbId, contNumber);
    }

    boolean ooDBObj_hasContainer(long dbId, String contName)
    {
        return containerNamed(dbId, contName) != -1;
    }

    boolean ooDBObj_hasContainer(long dbId, int contNumber)
    {
        return containerNumbered(dbId, contNumber) != -1;
    }

    // ------------------------------------------------------------------ containers

    int ooContObj_getVersionNumber(long contId)
    {
        return existing(contId).version;
    }

    long ooContObj_new(long dbId, long shapeNumber, String name, long npgs, long ppgs, long nsmpgs)
    {
        return newContainer(dbId, shapeNumber, name).id;
    }

    long ooContObj_new(long dbId, long shapeNumber, String name, long npgs, long ppgs, int ngbvidx, boolean isobj, String hname, String pname, int nsmpgs)
    {
        return newContainer(dbId, shapeNumber, name).id;
    }

    int ooContObj_hash(long contId)
    {
        return 0;
    }

    String ooContObj_name(long contId)
    {
        return existing(contId).name;
    }

    /**
     * No storage location is kept for a container, so the file, host and path names are always
     * empty strings here, unlike the kernel, which reports where the container is stored.
     */
    String ooContObj_fileName(long contId)
    {
        return "";
    }

    String ooContObj_hostName(long contId)
    {
        return "";
    }

    String ooContObj_pathName(long contId)
    {
        return "";
    }

    /**
     * The page size is fixed at 8192 here, and the page counts and growth figures below are all
     * zero, whereas the kernel reports the container's actual page layout.
     */
    int ooContObj_pageSize(long contId)
    {
        return 8192;
    }

    void ooContObj_change(long contId, String systemName, String hostName, String pathName, boolean flag)
    {
        if (systemName != null)
        {
            write(contId).name = systemName;
        }
    }

    long ooContObj_numLogicalPages(long contId)
    {
        return 0;
    }

    long ooContObj_countLogicalPages(long contId)
    {
        return 0;
    }

    long ooContObj_nPage(long contId)
    {
        return 0;
    }

    long ooContObj_percentGrow(long contId)
    {
        return 0;
    }

    long ooContObj_number(long contId)
    {
        return existing(contId).number;
    }

    int ooContObj_maxPagesForSmallPageMap(long contId)
    {
        return 0;
    }

    void ooContObj_delete(long contId)
    {
        for (Rec r : all())
        {
            if (r.kind == OBJ && r.parent == contId)
            {
                ooObj_delete(r.id);
            }
        }
        ooObj_delete(contId);
    }

    void ooContObj_deleteNoProp(long contId)
    {
        ooContObj_delete(contId);
    }

    boolean ooContObj_isUpdated(long contId)
    {
        synchronized (store)
        {
            Rec committed = store.recs.get(contId);
            return committed != null && committed.version != existing(contId).version;
        }
    }

    void ooContObj_refreshOpen(long contId, int openMode)
    {
        existing(contId);
    }

    /**
     * Container locks are neither taken nor released here; these empty bodies stand where the
     * kernel acquires and drops locks.
     */
    void ooContObj_releaseReadLock(long contId)
    {
    }

    void ooContObj_lockNoProp(long contId, int lockMode)
    {
    }

    void ooContObj_convertObjects(long contId)
    {
    }

    void ooContObj_returnControl(long contId)
    {
        write(contId).fields.remove("controlledBy");
    }

    void ooContObj_transferControl(long contId, long apId)
    {
        write(contId).fields.put("controlledBy", apId);
    }

    long ooContObj_controlledBy(long contId)
    {
        Object ap = existing(contId).fields.get("controlledBy");
        return ap == null ? -1 : (Long) ap;
    }

    long ooContObj_containedIn(long contId)
    {
        return existing(contId).parent;
    }

    long ooContObj_lookupObj(long contId, String name, int openMode)
    {
        return ooObj_lookupObj(contId, name, openMode);
    }

    boolean SchemaManager_fdUsesNewCatalogs()
    {
        return true;
    }

    boolean hasIndex(long contId, String indexName)
    {
        return existing(contId).indexes.contains(indexName);
    }

    /**
     * Only the index name is recorded here: no keys are kept and scans read every record, whereas
     * the kernel maintains the index's entries.
     */
    void addIndex(long contId, String indexName)
    {
        write(contId).indexes.add(indexName);
    }

    void dropIndex(long contId, String indexName)
    {
        write(contId).indexes.remove(indexName);
    }

    // ------------------------------------------------------------------ objects

    boolean HasSessionPersistor_ooIsKindOf(long typeNumber, long baseTypeNumber)
    {
        return typeNumber == baseTypeNumber || classOf(baseTypeNumber).isAssignableFrom(classOf(typeNumber));
    }

    boolean ooObj_isContainerType(long typeNumber)
    {
        return HasSessionPersistor_ooIsKindOf(typeNumber, 1002L);
    }

    long ooObj_typeN(long connId)
    {
        Rec r = read(connId);
        return r == null ? 0 : r.type;
    }

    long ooObj_getConnIdFor(ooId oid, boolean fetch)
    {
        long id = oid.getStoreLong();
        if (!oidFor(id).getStoreString().equals(oid.getStoreString()))
        {
            throw new ObjectNotFoundException("Invalid object reference " + oid.getStoreString());
        }
        return id;
    }

    boolean ooObj_isValid(long connId)
    {
        return read(connId) != null;
    }

    /** The object of an id that the session already holds, if it is alive and valid; else null. */
    Object heldTarget(ObjectManager om, long connId)
    {
        ooObjPersistor held = om.provideObjOrContIfInCache(connId);
        return held != null && !held.isDead() && ooObj_isValid(connId) ? held.getTarget() : null;
    }

    long ooObj_containedIn(long connId)
    {
        return containerOf(connId);
    }

    long ooObj_createNearObj(long typeNumber, long nearId, ooConnectionId contOut)
    {
        long cont = containerOf(nearId);
        Rec r = create(OBJ, typeNumber, cont);
        touched.add(cont);
        contOut.setConnectionId(cont);
        return r.id;
    }

    long ooObj_tryCreate(long typeNumber, long nearId, int createFlag, int containerPageLimit, ooConnectionId contOut)
    {
        return ooObj_createNearObj(typeNumber, nearId, contOut);
    }

    /**
     * Object lock requests are ignored here too, so a session never waits for, or is refused, a
     * lock another session holds, unlike the kernel.
     */
    void ooObj_lock(long connId, int lockMode)
    {
    }

    void ooObj_lockNoProp(long connId, int lockMode)
    {
    }

    void ooObj_update(long connId)
    {
        existing(connId);
    }

    /** Deletes the object and, along the relationships that propagate deletes, the objects it owns. */
    void ooObj_delete(long connId)
    {
        List<Long> owned = new ArrayList<Long>();
        for (Field f : relationshipFields(classOf(existing(connId).type)))
        {
            if (definition(f).propagatesDelete())
            {
                owned.addAll(links(connId, f.getName()));
            }
        }
        ooObj_deleteNoProp(connId);
        for (long id : owned)
        {
            if (read(id) != null)
            {
                ooObj_delete(id);
            }
        }
    }

    void ooObj_deleteNoProp(long connId)
    {
        Rec gone = existing(connId);
        for (Rec r : all())
        {
            if (r.id != connId && (containsLink(r, connId) || r.names.containsValue(connId)))
            {
                Rec w = write(r.id);
                for (List<Long> ids : w.links.values())
                {
                    ids.remove(connId);
                }
                w.names.values().remove(connId);
            }
        }
        synchronized (store)
        {
            changes.put(connId, null);
        }
        touched.add(gone.kind == OBJ ? gone.parent : connId);
    }

    private static boolean containsLink(Rec r, long id)
    {
        for (List<Long> ids : r.links.values())
        {
            if (ids.contains(id))
            {
                return true;
            }
        }
        return false;
    }

    void ooObj_ensureCapacity(long connId, int minimumSize)
    {
    }

    int ooObj_size(long connId)
    {
        return 0;
    }

    void ooObj_trimToSize(long connId)
    {
    }

    /**
     * Nothing is done here, since no index entries are kept; the kernel updates the object's
     * entries in the container's indexes.
     */
    void ooObj_updateIndexes(long connId)
    {
    }

    com.dorvevik.db.app.ooId[] ooObj_getReferenceOids(long classMap, long connId)
    {
        List<com.dorvevik.db.app.ooId> oids = new ArrayList<com.dorvevik.db.app.ooId>();
        for (Object value : existing(connId).fields.values())
        {
            collectRefs(value, oids);
        }
        return oids.toArray(new com.dorvevik.db.app.ooId[oids.size()]);
    }

    private void collectRefs(Object stored, List<com.dorvevik.db.app.ooId> oids)
    {
        if (stored instanceof Ref && read(((Ref) stored).id) != null)
        {
            oids.add(oidFor(((Ref) stored).id));
        } else if (stored instanceof Stored)
        {
            for (Object item : ((Stored) stored).items)
            {
                collectRefs(item, oids);
            }
        }
    }

    String ooObj_getObjNameInOoObjScope(long objId, long scopeId)
    {
        for (Map.Entry<String, Long> e : existing(scopeId).names.entrySet())
        {
            if (e.getValue() == objId)
            {
                return e.getKey();
            }
        }
        return "";
    }

    void ooObj_nameObjInOoObjScope(long objId, long scopeId, String name)
    {
        Long bound = existing(scopeId).names.get(name);
        if (bound != null && bound != objId && read(bound) != null)
        {
            throw new ObjyRuntimeException("scope name already in use: " + name);
        }
        write(scopeId).names.put(name, objId);
    }

    void ooObj_unnameObjInOoObjScope(long objId, long scopeId)
    {
        write(scopeId).names.values().remove(objId);
    }

    long ooObj_lookupObj(long scopeId, String name, int openMode)
    {
        Long id = existing(scopeId).names.get(name);
        return id == null || read(id) == null ? -1 : id;
    }

    boolean ooObj_compareConnectionIdsDB(long a, long b)
    {
        return databaseOf(a) == databaseOf(b);
    }

    boolean ooObj_compareConnectionIdsDBOC(long a, long b)
    {
        return read(a) != null && read(b) != null && containerOf(a) == containerOf(b);
    }

    long ooObj_copyNearObj(long connId, long nearId)
    {
        return ooObj_copyNearCont(connId, containerOf(nearId));
    }

    long ooObj_copyNearCont(long connId, long nearId)
    {
        Rec copy = existing(connId).copy(store.newId());
        copy.parent = nearId;
        copy.links.clear();
        copy.names.clear();
        synchronized (store)
        {
            changes.put(copy.id, copy);
        }
        touched.add(nearId);
        return copy.id;
    }

    long ooObj_copyNearDB(long connId, long nearId)
    {
        return ooObj_copyNearCont(connId, containerNamed(nearId, DEFAULT_CONTAINER));
    }

    long ooObj_moveNearObj(long connId, long nearId)
    {
        return ooObj_moveNearCont(connId, containerOf(nearId));
    }

    /** A move gives the object a new id; every link, name and reference to it follows. */
    long ooObj_moveNearCont(long connId, long nearId)
    {
        Rec old = existing(connId);
        Rec moved = old.copy(store.newId());
        moved.parent = nearId;
        synchronized (store)
        {
            changes.put(moved.id, moved);
            changes.put(connId, null);
        }
        for (Rec r : all())
        {
            if (containsLink(r, connId) || r.names.containsValue(connId) || refersTo(r.fields.values(), connId))
            {
                Rec w = write(r.id);
                for (List<Long> ids : w.links.values())
                {
                    ids.replaceAll(id -> id == connId ? moved.id : id);
                }
                w.names.replaceAll((name, id) -> id == connId ? moved.id : id);
                w.fields.replaceAll((name, value) -> repointed(value, connId, moved.id));
            }
        }
        touched.add(old.parent);
        touched.add(nearId);
        return moved.id;
    }

    long ooObj_moveNearDB(long connId, long nearId)
    {
        return ooObj_moveNearCont(connId, containerNamed(nearId, DEFAULT_CONTAINER));
    }

    private static boolean refersTo(Collection<Object> values, long id)
    {
        for (Object value : values)
        {
            if (value instanceof Ref && ((Ref) value).id == id || value instanceof Stored && refersTo(((Stored) value).items, id))
            {
                return true;
            }
        }
        return false;
    }

    /** The stored value with references to one id turned to another (stored values are shared, so they are copied). */
    private static Object repointed(Object value, long from, long to)
    {
        if (value instanceof Ref && ((Ref) value).id == from)
        {
            return new Ref(to);
        }
        if (value instanceof Stored)
        {
            Stored copy = new Stored(((Stored) value).className);
            for (Object item : ((Stored) value).items)
            {
                copy.items.add(repointed(item, from, to));
            }
            return copy;
        }
        return value;
    }

    Object ooObj_buildArray(String componentDescriptor, int dimensions, int length)
    {
        StringBuilder name = new StringBuilder();
        for (int i = 1; i < dimensions; i++)
        {
            name.append('[');
        }
        try
        {
            String descriptor = name.append(componentDescriptor).toString();
            return Array.newInstance(Class.forName(descriptor.replace('/', '.')), length);
        } catch (ClassNotFoundException e)
        {
            throw new ObjyRuntimeException("cannot build array of " + componentDescriptor);
        }
    }

    int ooCompare_compareOoId(long a, long b)
    {
        return Long.compare(a, b);
    }

    int ooCompare_hashOoId(long a)
    {
        return Long.hashCode(a);
    }

    void registerFetchError(String errorName, int nameLength, int feType, int segmentId, int containerId, long fieldOfs, int[] fid, String errorInfo)
    {
        if (fetchErrors == null)
        {
            fetchErrors = new Vector();
        }
        fetchErrors.add(new ExceptionInfo(feType, 2, errorName + ": " + errorInfo));
    }

    Vector getFetchErrors()
    {
        Vector errors = fetchErrors;
        fetchErrors = null;
        return errors;
    }

    int d_Meta_Object_asType(long id)
    {
        throw new ObjyRuntimeException("the stand-in kernel holds no schema objects");
    }

    int asIterator_asType(long id)
    {
        throw new ObjyRuntimeException("the stand-in kernel holds no schema objects");
    }

    int asException_code(long id)
    {
        throw new ObjyRuntimeException("the stand-in kernel holds no schema objects");
    }

    // ------------------------------------------------------------------ field values

    /** The persistent fields of a class: not static, transient or synthetic, and no relationship holders. */
    private static List<Field> persistentFields(Class type)
    {
        List<Field> fields = fieldCache.get(type);
        if (fields == null)
        {
            fields = new ArrayList<Field>();
            List<Field> relationships = new ArrayList<Field>();
            for (Class c = type; c != null && c != Object.class; c = c.getSuperclass())
            {
                for (Field f : c.getDeclaredFields())
                {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic())
                    {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.getType() == ToOneRelationship.class || f.getType() == ToManyRelationship.class)
                    {
                        relationships.add(f);
                    } else
                    {
                        fields.add(f);
                    }
                }
            }
            fieldCache.put(type, fields);
            relationshipCache.put(type, relationships);
        }
        return fields;
    }

    private static String key(Field f, List<Field> fields)
    {
        for (Field other : fields)
        {
            if (other == f)
            {
                return f.getName();
            }
            if (other.getName().equals(f.getName()))
            {
                return f.getDeclaringClass().getName() + "." + f.getName();
            }
        }
        return f.getName();
    }

    void ooObj_writeBuffer(long connId, long classMap, Object target, ooObjPersistor caller)
    {
        List<Field> fields = persistentFields(target.getClass());
        HashMap<String, Object> values = new HashMap<String, Object>();
        try
        {
            for (Field f : fields)
            {
                values.put(key(f, fields), toStored(f.get(target), caller));
            }
        } catch (IllegalAccessException e)
        {
            throw new ObjyRuntimeException("cannot write " + target.getClass().getName() + ": " + e);
        }
        Rec r = write(connId);
        r.fields = values;
        touched.add(r.parent);
    }

    void ooObj_readBuffer(long connId, long classMap, Object target, String[] requested, boolean forceRead, int fetchErrorFormat, ooObjPersistor caller)
    {
        Rec r = existing(connId);
        List<Field> fields = persistentFields(target.getClass());
        Set<String> only = requested.length == 0 ? null : new HashSet<String>(java.util.Arrays.asList(requested));
        try
        {
            for (Field f : fields)
            {
                String key = key(f, fields);
                if ((only == null || only.contains(f.getName())) && r.fields.containsKey(key))
                {
                    f.set(target, fromStored(r.fields.get(key), caller));
                }
            }
        } catch (IllegalAccessException e)
        {
            throw new ObjyRuntimeException("cannot read " + target.getClass().getName() + ": " + e);
        }
    }

    private Object toStored(Object value, ooObjPersistor caller)
    {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum)
        {
            return value;
        }
        if (value instanceof Persistent || value instanceof com.dorvevik.db.app.ooReference)
        {
            long id = caller.cpp_provideConnectionIdFor(value);
            return id == 0 ? null : new Ref(id);
        }
        if (value instanceof Date)
        {
            return ((Date) value).clone();
        }
        Class type = value.getClass();
        if (type.isArray() && type.getComponentType().isPrimitive())
        {
            Object copy = Array.newInstance(type.getComponentType(), Array.getLength(value));
            System.arraycopy(value, 0, copy, 0, Array.getLength(value));
            return copy;
        }
        Stored stored = new Stored(type.isArray() ? "[" + type.getComponentType().getName() : type.getName());
        if (type.isArray())
        {
            for (int i = 0; i < Array.getLength(value); i++)
            {
                stored.items.add(toStored(Array.get(value, i), caller));
            }
        } else if (value instanceof Collection)
        {
            for (Object item : (Collection) value)
            {
                stored.items.add(toStored(item, caller));
            }
        } else if (value instanceof Map)
        {
            for (Object o : ((Map) value).entrySet())
            {
                Map.Entry e = (Map.Entry) o;
                stored.items.add(toStored(e.getKey(), caller));
                stored.items.add(toStored(e.getValue(), caller));
            }
        } else if (value instanceof Serializable)
        {
            return value;
        } else
        {
            throw new ObjyRuntimeException("cannot store a value of " + type.getName());
        }
        return stored;
    }

    private Object fromStored(Object stored, ooObjPersistor caller)
    {
        if (stored instanceof Ref)
        {
            Object held = heldTarget(caller.session().objectManager(), ((Ref) stored).id);
            return held != null ? held : caller.cpp_provideObj(((Ref) stored).id, 0);
        }
        if (stored instanceof Date)
        {
            return ((Date) stored).clone();
        }
        if (stored != null && stored.getClass().isArray())
        {
            Object copy = Array.newInstance(stored.getClass().getComponentType(), Array.getLength(stored));
            System.arraycopy(stored, 0, copy, 0, Array.getLength(stored));
            return copy;
        }
        if (!(stored instanceof Stored))
        {
            return stored;
        }
        Stored s = (Stored) stored;
        try
        {
            if (s.className.startsWith("["))
            {
                Object array = Array.newInstance(Class.forName(s.className.substring(1)), s.items.size());
                for (int i = 0; i < s.items.size(); i++)
                {
                    Array.set(array, i, fromStored(s.items.get(i), caller));
                }
                return array;
            }
            Object container = Class.forName(s.className).newInstance();
            if (container instanceof Map)
            {
                for (int i = 0; i < s.items.size(); i += 2)
                {
                    ((Map) container).put(fromStored(s.items.get(i), caller), fromStored(s.items.get(i + 1), caller));
                }
            } else
            {
                for (Object item : s.items)
                {
                    ((Collection) container).add(fromStored(item, caller));
                }
            }
            return container;
        } catch (ReflectiveOperationException e)
        {
            throw new ObjyRuntimeException("cannot read a value of " + s.className + ": " + e);
        }
    }

    // ------------------------------------------------------------------ relationships

    void ooObj_populateRelationship(Object target, long classMap, Class toManyClass, Class toOneClass)
    {
        ooObjPersistor owner = (ooObjPersistor) ((Persistent) target).getPersistor();
        try
        {
            for (Field f : relationshipFields(target.getClass()))
            {
                if (f.get(target) != null)
                {
                    continue;
                }
                Relationship rel = definition(f);
                long key = relationshipKeys.incrementAndGet();
                if (f.getType() == toManyClass)
                {
                    ToManyRelationshipManager m = (ToManyRelationshipManager) owner.session().objectManager().provideToManyManager(false, key, owner);
                    m.bind(rel);
                    f.set(target, toManyClass.getConstructor(PToManyRelationshipManager.class).newInstance(m));
                } else
                {
                    ToOneRelationshipManager m = (ToOneRelationshipManager) owner.session().objectManager().provideToOneManager(false, key, owner);
                    m.bind(rel);
                    f.set(target, toOneClass.getConstructor(PToOneRelationshipManager.class).newInstance(m));
                }
            }
        } catch (ReflectiveOperationException e)
        {
            throw new ObjyRuntimeException("cannot populate the relationships of " + target.getClass().getName() + ": " + e);
        }
    }

    void ooObj_nullRelationships(long classMap, Object target)
    {
        try
        {
            for (Field f : relationshipFields(target.getClass()))
            {
                f.set(target, null);
            }
        } catch (IllegalAccessException e)
        {
            throw new ObjyRuntimeException("cannot clear the relationships of " + target.getClass().getName() + ": " + e);
        }
    }

    /** The relationship holder fields of a class. */
    private static List<Field> relationshipFields(Class type)
    {
        persistentFields(type);
        return relationshipCache.get(type);
    }

    /** The definition a class gives for a relationship field: its static {@code <field>_Relationship()}. */
    private static Relationship definition(Field f)
    {
        try
        {
            Method definition = f.getDeclaringClass().getDeclaredMethod(f.getName() + "_Relationship");
            definition.setAccessible(true);
            return (Relationship) definition.invoke(null);
        } catch (ReflectiveOperationException e)
        {
            throw new ObjyRuntimeException("cannot read the definition of relationship " + f.getName() + ": " + e);
        }
    }

    List<Long> links(long ownerId, String field)
    {
        List<Long> ids = existing(ownerId).links.get(field);
        return ids == null ? new ArrayList<Long>() : new ArrayList<Long>(ids);
    }

    /** Adds a link, replacing the old one on a to-one side, and keeps the inverse side in step. */
    void link(long ownerId, Relationship rel, long targetId)
    {
        if (!rel.isToMany())
        {
            for (long old : links(ownerId, rel.getName()))
            {
                unlink(ownerId, rel, old);
            }
        }
        List<Long> ids = write(ownerId).links.computeIfAbsent(rel.getName(), k -> new ArrayList<Long>());
        if (!ids.contains(targetId))
        {
            ids.add(targetId);
        }
        if (rel.getInverseName() != null)
        {
            if (!rel.isInverseToMany())
            {
                for (long previous : links(targetId, rel.getInverseName()))
                {
                    if (previous != ownerId)
                    {
                        write(previous).links.getOrDefault(rel.getName(), new ArrayList<Long>()).remove(targetId);
                    }
                }
                write(targetId).links.remove(rel.getInverseName());
            }
            List<Long> inverse = write(targetId).links.computeIfAbsent(rel.getInverseName(), k -> new ArrayList<Long>());
            if (!inverse.contains(ownerId))
            {
                inverse.add(ownerId);
            }
        }
    }

    void unlink(long ownerId, Relationship rel, long targetId)
    {
        List<Long> ids = write(ownerId).links.get(rel.getName());
        if (ids != null)
        {
            ids.remove(targetId);
        }
        if (rel.getInverseName() != null && read(targetId) != null)
        {
            List<Long> inverse = write(targetId).links.get(rel.getInverseName());
            if (inverse != null)
            {
                inverse.remove(ownerId);
            }
        }
    }

    // ------------------------------------------------------------------ scans

    List<Long> scopedObjects(long scopeId)
    {
        return new ArrayList<Long>(existing(scopeId).names.values());
    }

    List<Long> scopedBy(long objId)
    {
        return ids(r -> r.names.containsValue(objId));
    }

    /** Objects of the class or a subclass in a scope (federation, database or container) that match the predicate. */
    List<Long> scan(long scopeId, long typeNumber, String predicate)
    {
        Pql.Node condition = Pql.parse(predicate);
        Rec scope = existing(scopeId);
        Class type = classOf(typeNumber);
        List<Long> result = new ArrayList<Long>();
        for (Rec r : all())
        {
            if (r.kind != OBJ || !type.isAssignableFrom(classOf(r.type)))
            {
                continue;
            }
            if (scope.kind == DB && existing(r.parent).parent != scopeId || scope.kind == CONT && r.parent != scopeId)
            {
                continue;
            }
            if (condition.matches(r.fields))
            {
                result.add(r.id);
            }
        }
        return result;
    }

    /** The members of a to-many relationship that match the predicate. */
    List<Long> scanLinks(long ownerId, String field, String predicate)
    {
        Pql.Node condition = Pql.parse(predicate);
        List<Long> result = new ArrayList<Long>();
        for (long id : links(ownerId, field))
        {
            Rec r = read(id);
            if (r != null && condition.matches(r.fields))
            {
                result.add(id);
            }
        }
        return result;
    }
}
