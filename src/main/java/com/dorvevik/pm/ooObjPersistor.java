/*
 * Binds one Java object to its record in the store through a connection id, and carries out fetch,
 * write, lock, delete, copy, move, naming and clustering for it. Most public operations take the
 * session monitor, assert that the session is joined and active, call a connection primitive on
 * the object's id, and release the monitor in a finally block. Fetch-required and modified are not
 * kept as flags: they are derived by comparing ocVersion, as unsigned 32-bit values, with the
 * version and generation count of the container persistor, which cont() resolves lazily. The cpp_
 * methods supply objects, containers and ids for the buffer reads and writes that this persistor
 * is passed to. Whether the target gets deactivate callbacks is decided once per class, and the
 * abort, commit and checkpoint cleanup methods fire them.
 */
package com.dorvevik.pm;

import com.dorvevik.db.FetchCompletedWithErrors;
import com.dorvevik.db.IsolationException;
import com.dorvevik.db.NonPersistentClassException;
import com.dorvevik.db.ObjectAlreadyPersistentException;
import com.dorvevik.db.ObjectIsDeadException;
import com.dorvevik.db.ObjectNotFoundException;
import com.dorvevik.db.ObjectNotPersistentException;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ClusterStrategy;
import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.app.ooReference;
import com.dorvevik.db.app.ooReferenceData;
import com.dorvevik.db.iapp.IooObj;
import com.dorvevik.db.iapp.Persistent;
import com.dorvevik.db.iapp.PersistentEvents;
import com.dorvevik.db.iapp.PooObj;
import com.dorvevik.pm.sm.PersistentClassInfo;

import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance serves one target in one session; the object-state setters such as
 * setObjStateFetched are inherited, and the setters below call them only after ocVersion has been
 * set.
 */
class ooObjPersistor extends TypeNPersistor implements PooObj
{

    /**
     * The Java object this persistor serves. It is null until getTarget() allocates one, and it is
     * replaced by the DeadObjTarget sentinel once the object has been moved away or is dead at
     * commit or checkpoint.
     */
    private Object target;
    /**
     * Container persistor cached by cont() or createExternalObject; its version and generation
     * count are the reference points that give ocVersion its meaning.
     */
    private ooContObjPersistor cont;
    /**
     * Per-class metadata that supplies the class map, the shape number returned as the type
     * number, and the cached answer on whether deactivate must be called.
     */
    private PersistentClassInfo persistentClassInfo;
    /**
     * Whether deactivate callbacks go to the target; setCallDeactivate() sets it from the
     * per-class test after a read, and each cleanup method clears it.
     */
    private boolean callDeactivate     = false;
    /**
     * When true, newDeactivate reports deactivate calls as wanted for any PersistentEvents target
     * and skips the reflective override test.
     */
    private boolean interfaceOverride  = false;
    /**
     * Cleared only while linkToTargetAndCreateKernelRepresentation does its first write, so
     * cpp_provideConnectionIdFor returns 0 for every reference during that write.
     */
    private boolean writeRefs          = true;
    /**
     * Object-cache version. setFetchRequired and setModified move it relative to
     * cont().getVersion() and getGenerations(), and isFetchRequired and isModified compare it
     * against those same values.
     */
    private int     ocVersion;

    /**
     * Process-wide switch read by delete() and deleteNoProp(): when true, a deleted object is
     * dropped and made dead in every session rather than in this one alone.
     */
    static boolean deleteRemovesFromAllSessions = false;

    /**
     * Parameter list for the reflective lookup of deactivate(DeactivateInfo) in newDeactivate.
     */
    public static final Class[] classArray =
    {
        com.dorvevik.db.iapp.DeactivateInfo.class
    };

    /**
     * Bare persistor whose fields are filled in afterwards, as createOoObj does.
     */
    ooObjPersistor()
    {
    }

    /**
     * Makes target newly persistent near another persistor, taking its session from near before
     * the store object is created. The final fetched state leaves isModified() true, because
     * ocVersion stays at container version plus one from the setModified(true) call inside the
     * link step.
     */
    ooObjPersistor(Object target, ooObjPersistor near, PersistentClassInfo pci, int priorityBits, int pageLimit)
    {
        this.session(near.session());
        this.linkToTargetAndCreateKernelRepresentation(target, near, pci, priorityBits, pageLimit);
        this.setObjStateFetched();
    }

    /**
     * Hollow persistor for an object already in the store, identified by its connection id and
     * type number. Session and id are set first because setFetchRequired(false) calls cont(),
     * which looks up the container from the id. The empty state set last keeps isFetchRequired()
     * true, since that check counts empty objects, even though ocVersion now equals the container
     * version.
     */
    ooObjPersistor(SessionPersistor sp, long connectionId, long typeNumber)
    {
        this.session(sp);
        this.connectionId(connectionId);
        this.setPersistentClassInfo(sp.providePersistentClassInfo(typeNumber));
        this.setFetchRequired(false);
        this.setObjStateEmpty();
    }

    /**
     * Builds a persistor for an existing target from the store long of its ooId, using class info
     * for type number 1001, and links persistor and target both ways. No container is resolved
     * here, so cont() looks it up on first use.
     */
    static void createOoObj(Persistent target, ooId persistentId)
    {
        ooObjPersistor op = new ooObjPersistor();
        op.connectionId(persistentId.getStoreLong());
        op.setPersistentClassInfo(ConnectionPersistor.currentPersistor().providePersistentClassInfo(1001L, null));
        op.setTarget(target);
        target.setPersistor(op);
        op.session(SessionPersistor.mySession());
        op.setObjStateFetched();
    }

    /**
     * Needs only a joined session, not an active one, and resolves the container persistor first
     * if it is not cached yet.
     */
    public ooContObj getContainer()
    {
        try
        {
            session().lockMonitor();
            assertJoined();
            return this.cont().getTargetCont();

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Makes the next fetch reread. Modified objects are refused because lowering ocVersion below
     * the stale bound would also make isModified() report false.
     */
    public void markFetchRequired()
    {
        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            if (isModified())
            {
                throw new ObjyRuntimeException("markFetchRequired() is not valid for a modified object");
            }

            setFetchRequired(true);

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * The shorter overloads default to a null field set, meaning all fields, to open mode 10, and
     * to no forced read.
     */
    public synchronized void fetch()
    {
        this.fetch(null, 10, false);
    }

    public synchronized void fetch(String fields)
    {
        fetch(fields, 10, false);
    }

    public synchronized void fetch(String fields, boolean forceRead)
    {
        fetch(fields, 10, forceRead);
    }

    /**
     * Open mode must be 10, 11 or 12; any other value fails in asCheckedOpenMode, which runs only
     * after the container lock has been attempted.
     */
    public synchronized void fetch(int openMode)
    {
        this.fetch(null, openMode, false);
    }

    public synchronized void fetch(String fields, int openMode)
    {
        this.fetch(fields, openMode, false);
    }

    /**
     * The container is locked in the requested mode before anything else, so an object that needs
     * no fetch still gets the lock; the early return below then skips the read entirely.
     */
    public synchronized void fetch(String fields, int openMode, boolean forceRead)
    {
        this.cont().lockNoProp(openMode);

        if (!isFetchRequired())
        {
            return;
        }

        try
        {
            session().lockMonitor();

            this.assertJoinedAndActiveForLockedSession();

            // With deadening enabled, an object more than one generation behind counts as
            // externally overwritten. At container version 8 with 2 generations the bound is 5, so
            // an ocVersion of 4, set by setFetchRequired(true) at version 7, is deadened; at
            // version 7 the bound is 4 and the same object is not.
            if (session().isDeadenObjectsInExternallyModifiedContainers())
            {
                if (isLessThan(this.getOcVersion(), cont().getVersion() - cont().getGenerations() - 1))
                {
                    session().deadenObjectsInExternallyModifiedContainers(this);
                    throw new ObjectIsDeadException("Persistor deadened due to concurrent updates in container");
                }
            }

            // Open mode 2 is update.
            if (ooObjPersistor.asCheckedOpenMode(openMode) == 2)
            {
                this.p_update();
            }

            // A null field set becomes "", which parse turns into an empty list meaning every
            // field. An explicit "" becomes " ", which parse returns as the one-field list {" "};
            // because its length is not zero, p_fetch then leaves fetch-required set.
            if (fields == null)
            {
                fields = "";
            } else if (fields.equals(""))
            {
                fields = " ";
            }

            try
            {
                // A ReadBufferFailedException is unwrapped into its specific runtime exception,
                // while ObjectNotFoundException and FetchCompletedWithErrors pass through
                // unchanged.
                this.p_fetch(fields, forceRead);
            } catch (ReadBufferFailedException rbfe)
            {
                throw rbfe.getSpecificRuntimeException();
            }

        } finally
        {
            session().unlockMonitor();
        }
    }

    /*
     * PUBLIC NOTATION: Public and must behave as a public method.
     */
    public synchronized void simpleFetch()
    {
        // Reads every field straight from the store with no monitor, join check, deadening test,
        // update intent or container refetch notice. A missing object is made dead before the
        // exception is rethrown.
        try
        {
            connection().ooObj_readBuffer(connectionId(), this.getClassMap(), this.getTarget(), parse(""), false, session().getFetchErrorFormat(), this);
        } catch (ObjectNotFoundException onfe)
        {
            makeDead();
            throw onfe;
        }

        // Relationship fields are populated after the buffer read, then deactivate tracking is
        // decided and fetch errors are raised or passed to activate. Fetch-required is cleared
        // last, and only if processOrNotifyFetchErrors did not throw.
        connection().ooObj_populateRelationship(this.getTarget(), this.getClassMap(), ToManyRelationship.class, ToOneRelationship.class);

        setCallDeactivate();
        processOrNotifyFetchErrors(false);
        setFetchRequired(false);
    }

    /**
     * Locks with internal mode 0, the same value that asCheckedLockMode gives for public mode 10.
     */
    public void lock()
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();
            connection().ooObj_lock(connectionId(), 0);

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Public modes 10, 11 and 12 become internal 0, 1 and 3 before the lock; any other value is
     * rejected before the store is called.
     */
    public void lock(int mode)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();

            connection().ooObj_lock(connectionId(), asCheckedLockMode(mode));        // May throw exceptions with transaction

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Same mode mapping as lock(int), but through the connection's ooObj_lockNoProp call.
     */
    public void lockNoProp(int mode)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();

            connection().ooObj_lockNoProp(connectionId(), asCheckedLockMode(mode));

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Only tells the store about the update through p_update; ocVersion and the dirty list stay
     * unchanged, so the object does not yet count as modified.
     */
    public void update()
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();
            p_update();

        } finally
        {
            session().unlockMonitor();
        }
    }

    public void write()
    {

        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            // Refused while a fetch is required, which includes hollow objects still in the empty
            // state.
            if (isFetchRequired())
            {
                throw new ObjyRuntimeException("object has not been read");
            }

            if (!isModified())
            {
                return;
            }

            try
            {
                // p_write(4) writes the buffer and resets ocVersion to the container version; the
                // persistor leaves the dirty list only after that write succeeds. A
                // RuntimeException from the target's preWrite arrives wrapped and is rethrown in
                // its specific form.
                p_write(4);
                session().removeFromDirtyList(this);
            } catch (UserCodeUnexpectedException ucue)
            {
                throw ucue.getSpecificRuntimeException();
            }

        } finally
        {
            session().unlockMonitor();
        }

    }

    public void clearModified()
    {

        // Tested before the monitor is taken, so an unmodified object returns without any join
        // check.
        if (!isModified())
        {
            return;
        }

        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            // Objects made persistent in the current session cannot be cleared.
            if (session().isNewObject(this))
            {
                throw new ObjyRuntimeException("cannot clearModified() a newly persistent object");
            }

            // Dropped from the dirty list and set back to the container version, so the pending
            // changes are no longer reported; nothing is sent to the store.
            session().removeFromDirtyList(this);
            setModified(false);

        } finally
        {
            session().unlockMonitor();
        }

    }

    public void markModified()
    {

        // Already modified objects return before locking.
        if (isModified())
        {
            return;
        }

        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            // The order is update intent to the store, container marked for update, then a full
            // read if the object is stale, so the dirty copy starts from the stored field values
            // before makeDirty raises ocVersion.
            p_update();
            cont().markContainer(true);

            if (this.isFetchRequired())
            {
                try
                {
                    p_fetch("", false);
                } catch (ReadBufferFailedException rbfe)
                {
                    throw rbfe.getSpecificRuntimeException();
                } catch (FetchCompletedWithErrors fcwe)
                {
                    // A fetch that completes with errors propagates here before makeDirty, so the
                    // object is not marked modified.
                    throw fcwe;
                }
            }

            makeDirty();

        } finally
        {
            session().unlockMonitor();
        }

    }

    /**
     * With ignoreExceptions set, an ObjyRuntimeException from clustering yields null instead of
     * the object; otherwise failures propagate and the same object is returned.
     */
    public static Object tryCluster(Object objPersistent, ooObjPersistor near, int params, int containerPageLimit, boolean ignoreExceptions)
    {
        if (ignoreExceptions)
        {
            try
            {
                near.cluster(objPersistent, params, containerPageLimit);
            } catch (ObjyRuntimeException ore)
            {
                return null;
            }
        } else
        {
            near.cluster(objPersistent, params, containerPageLimit);
        }

        return objPersistent;
    }

    /**
     * Delegates to the session's tryCreate with the strategy's priority bits and container page
     * limit; unlike cluster(Object, int, int) it takes no monitor and asserts nothing itself.
     */
    public void cluster(Object persistent, ClusterStrategy strategy)
    {
        this.session().tryCreate(persistent, this, strategy.priorityBits(), 0, null, strategy.containerPageLimit(), strategy);
    }

    public void cluster(Object persistent, int params, int pageLimit)
    {
        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            // Checks run in this order: active session, non-null argument, persistent class; only
            // then is the argument cast to Persistent.
            assertNotNull(persistent, "cluster argument");
            assertPersistentClass(persistent);

            Persistent targetObject = (Persistent) persistent;   // Note: earlier check should make this OK.
            // For an object that is already persistent, the same-session assertion runs first, and
            // ObjectAlreadyPersistentException is thrown after it either way.
            if (target_isPersistent(targetObject))
            {
                assertInSameSession(this.getSession(), target_getSession(targetObject));
                throw new ObjectAlreadyPersistentException("object is already persistent");
            }

            // Containers get a new container persistor tied to this object's container; other
            // objects get an object persistor near this one, with params and pageLimit passed on.
            if (targetObject instanceof ooContObj)
            {
                this.session().provideNewContPersistor(targetObject, this.cont());
            } else
            {
                this.session().provideNewObjPersistor(targetObject, this, params, pageLimit);
            }
        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Defaults params and the page limit to 0.
     */
    public void cluster(Object persistent)
    {
        this.cluster(persistent, 0, 0);
    }

    public void deleteNoProp()
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();

            // The store delete runs first, so the in-memory bookkeeping below happens only if it
            // does not throw.
            connection().ooObj_deleteNoProp(connectionId());

            if (ooObjPersistor.deleteRemovesFromAllSessions == true)
            {
                session().removeObjectAndMakeDeadInAllSessions(this);
            } else
            {
                // Whether the object is new must be read before it is made dead and removed from
                // the session.
                boolean isNew = session().isNewObject(this);
                makeDead();
                session().removeObject(this);
                // Only objects that already existed in the store need the deletion flushed.
                if (!isNew)
                {
                    session().addToDirtyList(this);
                }
            }

            // The container is marked for update after either branch.
            cont().markContainer(true);
        } finally
        {
            session().unlockMonitor();
        }
    }

    public void delete()
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();

            // Same flow as deleteNoProp, but through ooObj_delete instead of ooObj_deleteNoProp.
            connection().ooObj_delete(connectionId());

            if (ooObjPersistor.deleteRemovesFromAllSessions == true)
            {
                session().removeObjectAndMakeDeadInAllSessions(this);
            } else
            {
                boolean isNew = session().isNewObject(this);
                makeDead();
                session().removeObject(this);
                // Only objects that already existed in the store need the deletion flushed.
                if (!isNew)
                {
                    session().addToDirtyList(this);
                }
            }

            cont().markContainer(true);
        } finally
        {
            session().unlockMonitor();
        }
    }

    public void deleteReference(Object refObject)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();

            session().deleteReference(refObject);

            cont().markContainer(true); // go to appropriate container and mark dirty

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Unlike deleteReference, this marks nothing for update.
     */
    public void dropCachedReference(Object refObject)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();

            session().dropCachedReference(refObject);

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Persistence is simply the inverse of the dead state, so hollow, stale and modified objects
     * all count as persistent.
     */
    public boolean isPersistent()
    {
        return !isDead();
    }

    public boolean isDead()
    {
        return isObjDead();
    }

    /**
     * Both values are widened as unsigned 32-bit numbers, so -1 compares as 4294967295 and is
     * greater than any non-negative version.
     */
    private boolean isGreaterThan(int activeVal, int cachedVal)
    {
        return (activeVal & 0xffffffffL) > (cachedVal & 0xffffffffL);
    }

    /**
     * Unsigned less-than: isLessThan(3, -2) is true, since -2 reads as 4294967294.
     */
    private boolean isLessThan(int activeVal, int cachedVal)
    {
        return (activeVal & 0xffffffffL) < (cachedVal & 0xffffffffL);
    }

    /**
     * A closed session reports nothing as modified. Otherwise markContainer(false) runs before the
     * version is read, and ocVersion must exceed it: setModified(true) at version 7 stores 8, and
     * 8 > 7.
     */
    public boolean isModified()
    {
        if (!session().isOpen())
        {
            return false;
        }

        cont().markContainer(false);

        return isGreaterThan(getOcVersion(), cont().getVersion());
    }

    public boolean isFetchRequired()
    {
        return isFetchRequired(true);
    }

    /**
     * A closed session reports every object as needing a fetch. Otherwise the object is stale when
     * ocVersion falls below version minus generations: at version 7 with 2 generations the bound
     * is 5, so the 4 stored by setFetchRequired(true) is stale and the 7 stored by
     * setFetchRequired(false) is not.
     */
    public boolean isFetchRequired(boolean includeEmpty)
    {
        if (!session().isOpen())
        {
            return true;
        }

        cont().markContainer(false);
        boolean retval = isLessThan(getOcVersion(), cont().getVersion() - cont().getGenerations());

        // includeEmpty also counts objects in the empty state, whose ocVersion alone need not mark
        // them as stale.
        if (includeEmpty)
        {
            return retval || isObjEmpty();
        } else
        {
            return retval;
        }
    }

    public boolean isValid()
    {
        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            return connection().ooObj_isValid(connectionId());

        } finally
        {
            session().unlockMonitor();
        }
    }

    public void ensureCapacity(int minimumSize)
    {
        try
        {
            session().lockMonitor();
            // These sizing calls assert on the session object directly and go straight to the
            // store with this object's id.
            session().assertJoinedAndActiveForLockedSession();

            connection().ooObj_ensureCapacity(connectionId(), minimumSize);

        } finally
        {
            session().unlockMonitor();
        }
    }

    public int size()
    {
        try
        {
            session().lockMonitor();
            session().assertJoinedAndActiveForLockedSession();

            return connection().ooObj_size(connectionId());

        } finally
        {
            session().unlockMonitor();
        }
    }

    public void trimToSize()
    {
        try
        {
            session().lockMonitor();
            session().assertJoinedAndActiveForLockedSession();

            connection().ooObj_trimToSize(connectionId());

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Reference oids come from the store through the class map, not from the in-memory target.
     */
    public com.dorvevik.db.app.ooId[] getReferenceOids()
    {
        try
        {
            session().lockMonitor();
            session().assertJoinedAndActiveForLockedSession();

            return connection().ooObj_getReferenceOids(this.getClassMap(), connectionId());

        } finally
        {
            session().unlockMonitor();
        }

    }

    public Object copy(Object pNear)
    {
        try
        {
            session().lockMonitor();

            this.assertJoinedAndActiveForLockedSession();

            // Containers are tested ahead of Persistent, so a container near-object takes this
            // branch even where the Persistent test would also match.
            if (pNear instanceof ooContObj)
            {
                ooContObj pNearCont = (ooContObj) pNear;

                if (!pNearCont.isPersistent())
                {
                    throw new ObjectNotPersistentException("near object for copy must be persistent");
                }

                assertInSameSession(this.getSession(), pNearCont.getSession());
                try
                {
                    // Each newPersistorNear method first writes this object if it is modified, so
                    // the store copy includes in-memory changes; the new copy's target is
                    // returned.
                    return this.newPersistorNearCont(target_connectionId(pNearCont)).getTarget();
                } catch (PersistorNotCreatedException pnce)
                {
                    throw pnce.getSpecificRuntimeException();
                }
            } else if (pNear instanceof Persistent)
            {
                Persistent targetNear = (Persistent) pNear;

                if (!target_isPersistent(targetNear))
                {
                    throw new ObjectNotPersistentException("near object for copy must be persistent");
                }

                assertInSameSession(this.getSession(), target_getSession(targetNear));
                try
                {
                    return this.newPersistorNearObj(target_connectionId(targetNear)).getTarget();
                } catch (PersistorNotCreatedException pnce)
                {
                    throw pnce.getSpecificRuntimeException();
                }
            } else if (pNear instanceof ooDBObj)
            {
                // A database near-object is checked only for session, not for persistence.
                ooDBObj dbNear = (ooDBObj) pNear;
                assertInSameSession(this.getSession(), dbNear.getSession());
                try
                {
                    return this.newPersistorNearDB(dbNear.connectionId()).getTarget();
                } catch (PersistorNotCreatedException pnce)
                {
                    throw pnce.getSpecificRuntimeException();
                }
            } else
            {
                // A null or unsupported near-object is rejected, with its class name, or "null",
                // in the message.
                String knownClassName = pNear == null ? "null" : pNear.getClass().getName();
                throw new NonPersistentClassException("Expected copy near object to be type of Persistent or ooDBObj, got " + knownClassName, knownClassName);
            }

        } finally
        {
            session().unlockMonitor();
        }

    }

    public void move(Object pNear)
    {

        try
        {
            session().lockMonitor();

            this.assertJoinedAndActiveForLockedSession();

            if (pNear instanceof ooContObj)
            {
                ooContObj pNearCont = (ooContObj) pNear;

                if (!pNearCont.isPersistent())
                {
                    throw new ObjectNotPersistentException("near object for move must be persistent");
                }

                assertInSameSession(this.getSession(), pNearCont.getSession());

                // The source container is marked for update before the move; the move then rebinds
                // the target to a new persistor and leaves this one dead.
                this.cont().markContainer(true);
                this.moveNearCont(target_connectionId(pNearCont));

            } else if (pNear instanceof Persistent)
            {
                Persistent targetNear = (Persistent) pNear;

                if (!target_isPersistent(targetNear))
                {
                    throw new ObjectNotPersistentException("near object for move must be persistent");
                }

                assertInSameSession(this.getSession(), target_getSession(targetNear));

                this.cont().markContainer(true);
                this.moveNearObj(target_connectionId(targetNear));

            } else if (pNear instanceof ooDBObj)
            {
                ooDBObj dbNear = (ooDBObj) pNear;

                assertInSameSession(this.getSession(), dbNear.getSession());

                this.cont().markContainer(true);
                this.moveNearDB(dbNear.connectionId());
            } else
            {
                String knownClassName = pNear == null ? "null" : pNear.getClass().getName();
                throw new NonPersistentClassException("Expected move near object to be type of Persistent or ooDBObj, got " + knownClassName, knownClassName);
            }

        } finally
        {
            session().unlockMonitor();
        }

    }

    public void nameObj(Object objPersistent, String objectName)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();                   // Do first.
            assertNotNull(objPersistent, "object being scoped");       // Do 2nd.
            assertNotNull(objectName, "scope name");
            assertPersistentClass(objPersistent);
            Persistent pObj = (Persistent) objPersistent;

            // A transient argument is offered to the cluster strategy with clusterReason(4), and
            // the call fails if the strategy leaves it transient.
            if (!target_isPersistent(pObj))
            {
                // Attempt to honor strategy.
                getSession().requestCluster(this.getTarget(), clusterReason(4), pObj);
                if (!target_isPersistent(pObj))
                {
                    throw new ObjectNotPersistentException("cluster strategy requestCluster() did not make nameObj argument persistent");
                }
            }

            assertInSameSession(target_getSession(pObj));

            // The name is scoped to this object: pObj is named within this object's scope.
            p_nameObj(target_connectionId(pObj), objectName);

        } finally
        {
            session().unlockMonitor();
        }

        return;
    }

    public void unnameObj(Object objPersistent)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();                      // Do first.
            assertNotNull(objPersistent, "unnameObj");                   // Do 2nd.
            assertPersistentClass(objPersistent);
            Persistent pObj = (Persistent) objPersistent;

            if (!target_isPersistent(pObj))
            {                                                       // Do after assertNotNull().
                throw new ObjectNotPersistentException("unnameObj argument must not be a transient object");
            }

            assertInSameSession(target_getSession(pObj));

            p_unnameObj(target_connectionId(pObj));

        } finally
        {
            session().unlockMonitor();
        }
    }

    public String lookupObjName(Object objPersistent)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();                  // Do first.
            assertNotNull(objPersistent, "lookupObjName argument");      // Do 2nd.
            assertPersistentClass(objPersistent);
            Persistent pObj = (Persistent) objPersistent;

            if (!target_isPersistent(pObj))
            {                                                       // Do after assertNotNull().
                throw new ObjectNotPersistentException("lookupObjName argument must not be a transient object");
            }

            assertInSameSession(target_getSession(pObj));

            return notEmpty(connection().ooObj_getObjNameInOoObjScope(target_connectionId(pObj), connectionId()));

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Without params, 0 goes to the store unchecked; with params the value must be 10, 11 or 12,
     * which becomes 1, 2 or 3.
     */
    public Object lookupObj(String objectName)
    {
        return finishLookupObj(objectName, 0);
    }

    public Object lookupObj(String objectName, int params)
    {
        return finishLookupObj(objectName, ooObjPersistor.asCheckedOpenMode(params));
    }

    private Object finishLookupObj(String objectName, int checkedParams)
    {
        try
        {
            session().lockMonitor();

            assertJoinedAndActiveForLockedSession();
            assertNotNull(objectName, "scopeName name");

            // A result of -1 means no object has that name in this scope; any other id is resolved
            // to an object or container persistor and its target is returned.
            long id = connection().ooObj_lookupObj(connectionId(), objectName, checkedParams);
            if (id == -1)
            {
                throw new ObjyRuntimeException("scope name not found: " + objectName);
            }
            return provideObjOrCont(id).getTarget();

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Only the construction of the iterator happens under the monitor; its later steps run outside
     * this call.
     */
    public Iterator scopedObjects()
    {
        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            return new Iterator(new ScopedObjectsItr(this));

        } finally
        {
            session().unlockMonitor();
        }
    }

    public Iterator scopedBy()
    {
        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            return new Iterator(new ScopedByItr(this));

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Writes the object even when it is unmodified and then updates indexes; unlike write(), it
     * needs no prior fetch and does not remove the persistor from the dirty list.
     */
    public void updateIndexes()
    {
        try
        {
            session().lockMonitor();
            assertJoinedAndActiveForLockedSession();

            try
            {
                p_write(4);
            } catch (UserCodeUnexpectedException ucue)
            {
                throw ucue.getSpecificRuntimeException();
            }
            connection().ooObj_updateIndexes(connectionId());

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Materialises the target lazily; getRawTarget returns the field without this side effect,
     * which the cleanup and state methods use so that no object is allocated.
     */
    public Object getTarget()
    {
        if (target == null)
        {
            createTarget();
        }

        return target;
    }

    /**
     * Needs only a joined session, not an active one.
     */
    public com.dorvevik.db.app.ooId getOid()
    {
        try
        {
            session().lockMonitor();
            assertJoined();

            return session().oidFor(connectionId());

        } finally
        {
            session().unlockMonitor();
        }
    }

    public com.dorvevik.db.app.ooId getOid(boolean forRead)
    {
        try
        {
            session().lockMonitor();
            assertJoined();

            return session().oidFor(connectionId(), forRead);

        } finally
        {
            session().unlockMonitor();
        }
    }

    /**
     * Adds the persistor to the dirty list and raises ocVersion to the container version plus one.
     */
    void makeDirty()
    {
        session().addToDirtyList(this);
        this.setModified(true);
    }

    PersistentClassInfo getPersistentClassInfo()
    {
        return persistentClassInfo;
    }

    void setPersistentClassInfo(PersistentClassInfo persistentClassInfo)
    {
        this.persistentClassInfo = persistentClassInfo;
    }

    /**
     * At version 7 with 2 generations, true stores 4, one below the stale bound of 5, and false
     * stores 7.
     */
    void setFetchRequired(boolean b)
    {
        setOcVersion(cont().getVersion() - (b ? (cont().getGenerations() + 1) : 0));

        if (b)
        {
            this.setObjStateStale();            // Must do after setOcVersion().
        } else
        {
            this.setObjStateFetched();           // Must do after setOcVersion().
        }
    }

    /**
     * true stores version plus one, which only isModified counts; false stores the version itself,
     * which is neither modified nor stale.
     */
    void setModified(boolean b)
    {
        this.setOcVersion(cont().getVersion() + (b ? 1 : 0));

        if (b)
        {
            this.setObjStateModified();         // Must do after setOcVersion().
        } else
        {
            this.setObjStateFetched();           // Must do after setOcVersion().
        }
    }

    int getOcVersion()
    {
        return ocVersion;
    }

    void setOcVersion(int ocVersion)
    {
        this.ocVersion = ocVersion;
    }

    void markContainer(boolean isUpdateRequest)
    {
        cont().markContainer(isUpdateRequest);
    }

    long getClassMap()
    {
        return this.getPersistentClassInfo().getClassMap();
    }

    Object getRawTarget()
    {
        return target;
    }

    void setTarget(Object o)
    {
        target = o;
    }

    /**
      * Implements typePersistor method.
      */
    public long getTypeNumber()
    {
        return this.getPersistentClassInfo().getShapeNumber();
    }

    boolean isContainer()
    {
        return false;
    }

    /**
     * Uses reason code 1, the same one abort_cleanup passes.
     */
    void deactivateAbortedObject()
    {
        this.deactivate(1);
    }

    /**
     * Deactivates with reason 1 and stops further deactivate calls. A dead object has its target
     * pointed back at this persistor, undoing the sentinel set by p_makeDead; ocVersion is then
     * reset to 0 and the state set to stale.
     */
    void abort_cleanup()
    {
        deactivate(1);
        setCallDeactivate(false);
        if (isDead())
        {
            ((Persistent) this.getRawTarget()).setPersistor(this);
        }
        this.setOcVersion(0);
        this.setObjStateStale();
    }

    /**
     * Deactivates with reason 0; a dead object loses its target to the DeadObjTarget sentinel
     * before the state becomes committed.
     */
    void commit_cleanup()
    {
        deactivate(0);
        setCallDeactivate(false);
        if (isDead())
        {
            this.setTarget(DeadObjTarget.dead());
        }
        this.setObjStateCommitted();
    }

    /**
     * Flush mode 0 deactivates with reason 2 and mode 1 with reason 3. Any other mode skips the
     * callback but still clears the flag, replaces a dead target and marks the object fetched.
     */
    public void checkpoint_cleanup(int flushMode)
    {
        if (flushMode == 0)
        {
            deactivate(2);
        } else if (flushMode == 1)
        {
            deactivate(3);
        }

        setCallDeactivate(false);
        if (isDead())
        {
            this.setTarget(DeadObjTarget.dead());
        }
        this.setObjStateFetched();
    }

    /**
     * Relationship nulling works through the class map, so it is skipped when the class map is not
     * valid.
     */
    void nullRelationships()
    {
        if (this.getPersistentClassInfo().hasValidClassMap())
        {
            connection().ooObj_nullRelationships(this.getClassMap(), this.getTarget());
        }
    }

    /**
     * Only tells the store; ocVersion and the dirty list are unchanged.
     */
    void p_update()
    {
        connection().ooObj_update(connectionId());
    }

    /**
     * Relationships are nulled while the target still holds this persistor; p_makeDead then swaps
     * it for the dead sentinel.
     */
    void makeDead()
    {
        this.nullRelationships();
        this.p_makeDead();
    }

    void p_makeDead()
    {
        // Without a materialised target nothing changes, not even the object state.
        if (getRawTarget() != null)
        {
            Persistent pObj = (Persistent) this.getRawTarget();
            pObj.setPersistor(DeadObjPersistor.dead());
            this.setObjStateDead();
        }
    }

    // p_write(), Buffer io support.
    synchronized void p_write(int writeType) throws UserCodeUnexpectedException
    {
        // A persistor that holds the sentinel target writes nothing and leaves ocVersion
        // unchanged.
        if (this.getRawTarget() == DeadObjTarget.dead())
        {
            return;
        }

        // preWrite receives the write type, and any RuntimeException from it is wrapped so that
        // callers can tell user-code failures from store failures.
        if ((this.getRawTarget() != null) && (this.getRawTarget() instanceof PersistentEvents))
        {
            try                 // Note: return any exception.
            {
                PersistentEvents pe = (PersistentEvents) this.getRawTarget();
                pe.preWrite(PreWriteInfo.getInfo(writeType));
            } catch (RuntimeException ue)
            {
                throw new UserCodeUnexpectedException(ue);
            }
        }

        try
        {
            connection().ooObj_writeBuffer(connectionId(), this.getClassMap(), this.getTarget(), this);   // May throw exception if ref is not resolved.
        } catch (ObjyRuntimeException ore)
        {

            // Store errors are retried only when the session's cluster strategy has priority bit
            // 0x10 set; otherwise the error is rethrown.
            ClusterStrategy strategy = session().getClusterStrategy();

            if ((strategy.priorityBits() & 0x10) == 0)
                throw ore;

            // Error 4511 is retried by moving the object to a new container.
            boolean resolveRefProblemFlag = false;
            // If any reported error has id 4511, the object is moved to a container supplied by
            // the strategy and written again; errors without that id are rethrown.
            Vector resultlist = ore.errors();
            for (int i = 0; i < resultlist.size(); i++)
            {
                long errCode = ((ExceptionInfo) resultlist.get(i)).getId();
                if (errCode == 4511L)
                {
                    resolveRefProblemFlag = true;
                    break;
                }
            }
            if (resolveRefProblemFlag == true)
            {
                move(strategy.newContainer((ooContObj) cont().getTarget()));
                // After the move the target points at a new persistor and this one is dead, so the
                // second write goes through nearP's id.
                ooObjPersistor nearP = (ooObjPersistor) ((Persistent) this.getTarget()).getPersistor();
                connection().ooObj_writeBuffer(nearP.connectionId(), this.getClassMap(), this.getTarget(), nearP);
            } else
                throw ore;

        }

        // On success ocVersion returns to the container version, which takes the object out of the
        // modified state.
        setModified(false);
    }

    /**
     * Relationships are nulled, then the target is detached from any persistor; getTarget
     * allocates a target first if none is materialised.
     */
    void makeTransient()
    {
        this.nullRelationships();
        ((Persistent) this.getTarget()).setPersistor(null);
    }

    /**
     * Hands the target to nearP unless nearP's container target is materialised and dead, in which
     * case nearP is made dead instead. After a hand-over nearP is empty, so isFetchRequired()
     * reports it as needing a fetch, and this persistor keeps only the sentinel.
     */
    void moveObjectBack(ooObjPersistor nearP)
    {
        if ((nearP.cont() == null) || (nearP.cont().getRawTarget() == null) || (!((ooObj) nearP.cont().getRawTarget()).isDead()))
        {
            ((Persistent) this.getRawTarget()).setPersistor(nearP);
            nearP.setTarget(this.getRawTarget());
            nearP.setObjStateEmpty();
            this.setTarget(DeadObjTarget.dead());                 // Do after target access.
        } else
        {
            nearP.makeDead();
        }
    }

    /**
     * Delegates with a page limit of 0.
     */
    void createExternalObject(ooObjPersistor pNear, int createFlag)      // Requires oid range validation.
    {
        this.createExternalObject(pNear, createFlag, 0);
    }

    /**
     * A positive createFlag uses the store's tryCreate with the page limit; 0 or less creates the
     * object near pNear and ignores the limit. The store writes the new object's container id into
     * contConnectionId, and a value other than -1 is cached as cont, so cont() needs no lookup.
     */
    void createExternalObject(ooObjPersistor pNear, int createFlag, int containerPageLimit)      // Requires oid range validation.
    {
        ooConnectionId contConnectionId = new ooConnectionId(-1);

        if (createFlag > 0)
        {
            connectionId(connection().ooObj_tryCreate(this.getTypeNumber(), pNear.connectionId(), createFlag, containerPageLimit, contConnectionId));
        } else
        {
            connectionId(connection().ooObj_createNearObj(this.getTypeNumber(), pNear.connectionId(), contConnectionId));
        }

        long contId = contConnectionId.getConnectionId();
        if (contId != -1)
        {
            cont = session().provideCont(contId);
        }
    }

    /**
     * Creates an object of typeNumber near this one and returns its id without building a
     * persistor for it; a container id reported by the store replaces this persistor's cached
     * cont.
     */
    long createExternalObject(long typeNumber)            // Requires oid range validation.
    {
        ooConnectionId contConnectionId = new ooConnectionId(-1);

        long newId = connection().ooObj_createNearObj(typeNumber, connectionId(), contConnectionId);

        if (contConnectionId.getConnectionId() != -1)                       // Must be valid with non-NULL ooObj.
        {
            cont = session().provideCont(contConnectionId.getConnectionId());
        }

        return newId;
    }

    /**
     * objId names the object being unnamed; the scope is this object.
     */
    void p_unnameObj(long objId)
    {
        connection().ooObj_unnameObjInOoObjScope(objId, connectionId());
    }

    void p_nameObj(long objId, String objName)
    {
        connection().ooObj_nameObjInOoObjScope(objId, connectionId(), objName);
    }

    /**
     * The store compares the two connection ids; hasSameContainerAndDB below also requires the
     * same container.
     */
    boolean hasSameDB(long thatId)
    {
        return connection().ooObj_compareConnectionIdsDB(connectionId(), thatId);
    }

    boolean hasSameContainerAndDB(long thatId)
    {
        return connection().ooObj_compareConnectionIdsDBOC(connectionId(), thatId);
    }

    // Maps public modes 10, 11, 12 to the internal open modes.
    static int asCheckedOpenMode(int openInput)
    {
        if (openInput == 10)
        {
            return 1;
        } else if (openInput == 11)
        {
            return 2;
        } else if (openInput == 12)
        {
            return 3;
        } else
        {
            // Any other value, including the internal values themselves, is rejected.
            throw new ObjyRuntimeException("invalid lock mode");
        }
    }

    // Maps public modes 10, 11, 12 to the internal lock modes.
    static int asCheckedLockMode(int lockModeInput)
    {
        if (lockModeInput == 10)
        {
            return 0;
        } else if (lockModeInput == 11)
        {
            return 1;
        } else if (lockModeInput == 12)
        {
            // Public mode 12 becomes internal 3, so internal 2 cannot be produced through this
            // mapping.
            return 3;
        } else
        {
            throw new ObjyRuntimeException("invalid lock mode");
        }
    }

    /**
     * Ordering and hashing are both computed by the connection from connection ids rather than
     * from the targets.
     */
    public int compareOoId(PooObj that)
    {
        return connection().ooCompare_compareOoId(this.connectionId(), that.connectionId());
    }

    public int hashOoId()
    {
        return connection().ooCompare_hashOoId(this.connectionId());
    }

    /**
     * With fetch error format 1, failures to resolve a reference propagate; with any other format
     * every exception is swallowed and null is returned in place of the referenced object.
     */
    Object cpp_provideObj(long connId, long shapeId)
    {
        Object target = null;

        if (session().getFetchErrorFormat() == 1)
        {
            target = session().provideObj(connId, shapeId).getTarget();
        } else
        {
            try
            {
                target = session().provideObj(connId, shapeId).getTarget();
            } catch (ObjectNotFoundException onfe)
            {
            } catch (Exception e)
            {
            }
        }
        return target;
    }

    /**
     * Only ObjectNotFoundException becomes null; other failures propagate.
     */
    Object cpp_provideCont(long connId)
    {
        ooContObj target = null;

        try
        {
            target = session().provideCont(connId).getTargetCont();
        } catch (ObjectNotFoundException onfe)
        {
        }
        return target;
    }

    void cpp_registerFetchError(String errorName, int nameLength, int FEType, int segmentId, int containerId, long fieldOfs, int[] fid, String errorInfo)
    {
        connection().registerFetchError(errorName, nameLength, FEType, segmentId, containerId, fieldOfs, fid, errorInfo);
    }

    Object cpp_internObject(Object pObj, long connId)
    {
        return session().internObject(pObj, connId);
    }

    long cpp_provideConnectionIdForObject(Object pObj, long shapeId)
    {
        return session().provideConnectionIdForObject(pObj, shapeId, this);
    }

    Object cpp_provideArrayObject(Class arrayType, int[] dimensions, long connId)
    {
        return session().provideArrayObject(connId, arrayType, dimensions);
    }

    Object cpp_provideArrayObject(Class arrayType, int dimension, long connId)
    {
        return session().provideArrayObject(connId, arrayType, dimension);
    }

    /**
     * While writeRefs is false, during the first write in
     * linkToTargetAndCreateKernelRepresentation, every reference is returned as 0.
     */
    long cpp_provideConnectionIdFor(Object pObj)
    {
        /*
         * This method is for bufferIO. Validate pObj in pClassObj scope.
         */

        if (!writeRefs)
        {
            return 0L;
        }

        // An ooReference is unwrapped to its referent, and a cleared one also yields 0.
        if (pObj instanceof ooReference)
        {
            ooReference r = (ooReference) pObj;

            pObj = r.get();
            if (pObj == null)
            {
                return 0L;            // This is our convention for create a 0 persistor.
            }
        }

        assertPersistentClass(pObj);
        Persistent objPersistent = (Persistent) pObj;

        if (this.target_isDead(objPersistent))
        {
            throw new ObjectIsDeadException("cannot store reference to dead object");
        }

        // A persistent referent must belong to this session, compared by the identity of the
        // session targets, and its own connection id is returned.
        if (this.target_isPersistent(objPersistent))
        {
            if (this.session().getTarget() != this.target_getSession(objPersistent))
            {
                throw new IsolationException("object cannot be from different session.");
            }
            return target_connectionId(objPersistent);
        }

        // Here when transient. First invoke strategy before issuing exception.

        this.session().requestCluster(this.getTarget(), clusterReason(1), objPersistent);

        // The strategy is given the referencing object and clusterReason(1); afterwards the
        // referent must be persistent and in this session, or the write fails.
        if (!this.target_isPersistent(objPersistent))
        {
            throw new ObjectNotPersistentException("Cluster strategy by reference did not make object persistent");
        }

        if (this.session().getTarget() != this.target_getSession(objPersistent))
        {
            throw new IsolationException("object cannot be from different session.");
        }

        return target_connectionId(objPersistent);
    }

    boolean cpp_isArrayRectangular(Object arrayObject, int shapeId)
    {
        return session().isArrayRectangular(arrayObject, shapeId);
    }

    /**
     * A null target gives null. Otherwise the holder must be IooObj; when it has reference data, a
     * new reference with that data's type and queue is built if srcRef is null, and srcRef itself
     * is returned if not. Without reference data the result is null.
     */
    ooReference cpp_createOoReference(Persistent target, ooReference srcRef)
    {
        if (target == null)
        {
            return null;
        }

        if (!(this.getTarget() instanceof IooObj))
        {
            throw new ObjyRuntimeException("Use of ooReference requires extending ooObj or implementing IooObj");
        }

        IooObj referenceHolder = (IooObj) this.getTarget();
        ooReferenceData rData = referenceHolder.getReferenceData();
        if (rData != null)
        {
            if (srcRef == null)
            {
                return new ooReference(target, rData.getRefType(), rData.getQueue(), null);
            }
            else
            {
                return srcRef;
            }
        }
        return null;
    }


    /**
     * The new object is allocated from the class info and linked to this persistor; its fields
     * stay unread until a fetch.
     */
    private void createTarget()
    {
        setTarget(this.getPersistentClassInfo().getNewlyAllocatedObject());
        ((Persistent) this.getRawTarget()).setPersistor(this);

    }

    private void linkToTargetAndCreateKernelRepresentation(Object target, ooObjPersistor near, PersistentClassInfo pci, int priorityBits, int pageLimit)
    {
        this.setTarget(target);
        this.setPersistentClassInfo(pci);
        // Do after pci setup.
        this.createExternalObject(near, priorityBits, pageLimit);

        // When the class asks for a cache update, the new object is written once with write type
        // 13 while writeRefs is off, so its references are stored as 0.
        if (pci.getUpdateCacheOnPersistence())
        {
            try
            {
                writeRefs = false;
                this.p_write(13);
                writeRefs = true;
            } catch (UserCodeUnexpectedException ucue)
            {
                throw ucue.getSpecificRuntimeException();
            }
        }

        ((Persistent) target).setPersistor(this);

        // Relationships are populated after the persistor is attached; the container is then
        // marked for update and ocVersion set to version plus one, so the new object counts as
        // modified.
        connection().ooObj_populateRelationship(this.getTarget(), this.getClassMap(), ToManyRelationship.class, ToOneRelationship.class);

        this.cont().markContainer(true);                   // Note: cont() provides the cont.
        this.setModified(true);
        return;
    }

    //--------------------------------------------------------------------------------------------------

    private void p_fetch(String reqFieldSet, boolean forceRead) throws ReadBufferFailedException
    {

        // ObjectNotFoundException is caught ahead of the general handler; it makes the object dead
        // and propagates unchanged. Other store errors are wrapped in ReadBufferFailedException
        // for the public callers to unwrap.
        try
        {
            connection().ooObj_readBuffer(connectionId(), this.getClassMap(), this.getTarget(), parse(reqFieldSet), forceRead, session().getFetchErrorFormat(), this);
        } catch (ObjectNotFoundException onfe)
        {
            makeDead();
            throw onfe;
        } catch (ObjyRuntimeException ore)
        {
            throw new ReadBufferFailedException(ore);
        }

        connection().ooObj_populateRelationship(this.getTarget(), this.getClassMap(), ToManyRelationship.class, ToOneRelationship.class);

        setCallDeactivate();
        // Only a full read, with an empty field set, lets a clean activate mark the object fetched
        // and clears fetch-required here; a partial read leaves the object stale, so a later full
        // fetch still reads. containerRefetch is told about every read that gets this far.
        processOrNotifyFetchErrors(reqFieldSet.length() == 0);
        if ((reqFieldSet.length() == 0) && isFetchRequired())
        {
            setFetchRequired(false);
        }
        session().containerRefetch(this);
        return;
    }

    /**
     * Does nothing without a materialised target. PersistentEvents targets get activate in both
     * cases, with the error list when there is one, so errors are not thrown for them; other
     * targets get FetchCompletedWithErrors when errors exist.
     */
    private void processOrNotifyFetchErrors(boolean markObjectFetched)
    {
        if (this.getRawTarget() != null)
        {
            Vector fetchErrors = connection().getFetchErrors();

            if (this.getRawTarget() instanceof PersistentEvents)
            {
                if (fetchErrors == null)
                {
                    if (markObjectFetched)
                    {
                        this.setFetchRequired(false);
                    }
                    ((PersistentEvents) this.getRawTarget()).activate(ActivateInfo.getDefaultInfo());
                } else
                {
                    ((PersistentEvents) this.getRawTarget()).activate(new ActivateInfo(fetchErrors));
                }
            } else if (fetchErrors != null)
            {
                throw new FetchCompletedWithErrors("Fetch completed but errors occurred", this.getRawTarget(), fetchErrors);
            }
        }

    }

    /**
     * Resolved on first use by asking the store which container holds this id; later calls return
     * the cached persistor.
     */
    ooContObjPersistor cont()
    {
        if (cont == null)
        {
            cont = session().provideCont(connection().ooObj_containedIn(connectionId()));
        }

        return cont;
    }

    //--------------------------------------------------------------------------------------------------
    private void tryWriteIfModified() throws PersistorNotCreatedException
    {
        // Writes with write type 5; a preWrite failure becomes a PersistorNotCreatedException,
        // which copy unwraps.
        if (!isModified())     // Object not modified.
        {
            return;
        }

        try                     // Write object modified since read by official read.
        {
            this.p_write(5);
            session().removeFromDirtyList(this);
            return;
        } catch (UserCodeUnexpectedException ucue)
        {
            throw new PersistorNotCreatedException(ucue.getSpecificRuntimeException());
        }
    }

    private ooObjPersistor newPersistorNearObj(long nearId) throws PersistorNotCreatedException
    {
        // Modified dirty object is first updated to store.
        this.tryWriteIfModified();
        // The copy is made in the store, then registered with the session under this object's type
        // number, and its container is marked for update.
        ooObjPersistor newOp = newCopyPersistor(connection().ooObj_copyNearObj(connectionId(), nearId));
        newOp.markContainer(true);
        return newOp;
    }

    private ooObjPersistor newPersistorNearCont(long nearId) throws PersistorNotCreatedException
    {
        this.tryWriteIfModified();
        ooObjPersistor newOp = newCopyPersistor(connection().ooObj_copyNearCont(connectionId(), nearId));
        newOp.markContainer(true);
        return newOp;
    }

    private ooObjPersistor newPersistorNearDB(long nearId) throws PersistorNotCreatedException
    {
        this.tryWriteIfModified();
        ooObjPersistor newOp = newCopyPersistor(connection().ooObj_copyNearDB(connectionId(), nearId));
        newOp.markContainer(true);
        return newOp;
    }

    private ooObjPersistor newCopyPersistor(long objId)
    {
        return session().addNewCopyObject(objId, this.getTypeNumber());
    }

    private void moveNearObj(long nearId)
    {
        p_move(connection().ooObj_moveNearObj(connectionId(), nearId));
    }

    private void moveNearCont(long nearId)
    {
        p_move(connection().ooObj_moveNearCont(connectionId(), nearId));
    }

    private void moveNearDB(long nearId)
    {
        p_move(connection().ooObj_moveNearDB(connectionId(), nearId));
    }

    /**
     * The new persistor takes over modified status, or failing that this persistor's
     * fetch-required status. The session records the move, the target is rebound to the new
     * persistor, and this persistor keeps only the sentinel and is marked dead last.
     */
    private void p_move(long newId)
    {
        ooObjPersistor newOp = session().provideObj(newId, this.getTypeNumber());
        newOp.cont().markContainer(true);               // Dirty the container.

        if (this.isModified())                        // For now must be updated to store.
        {
            newOp.setModified(true);
        } else
        {
            newOp.setFetchRequired(this.isFetchRequired());
        }

        session().addMovedObject(newOp, this);

        // Link to old target object.
        if (this.getRawTarget() != null)
        {
            ((Persistent) this.getRawTarget()).setPersistor(newOp);
        }
        newOp.setTarget(this.getRawTarget());

        this.setTarget(DeadObjTarget.dead());
        this.setObjStateDead();                     // Last action.
    }

    //--------------------------------------------------------------------------------------------------

    private void deactivate(int reason)
    {
        // The target's deactivate runs only when callDeactivate is set, and any Throwable from it
        // is discarded so cleanup continues.
        if ((getRawTarget() != null) && (getRawTarget() instanceof PersistentEvents))
        {
            if (this.callDeactivate())
            {
                try
                {
                    ((PersistentEvents) this.getRawTarget()).deactivate(DeactivateInfo.getInfo(reason));
                } catch (Throwable tex)
                {
                }
            }
        }
    }

    boolean callDeactivate()
    {
        return callDeactivate;
    }

    void setCallDeactivate(boolean value)
    {
        callDeactivate = value;
    }

    /**
     * The override test runs once per class: PersistentClassInfo caches the result as a Boolean,
     * with null meaning untested. Persistors that need the callback join the session's deactivate
     * list.
     */
    void setCallDeactivate()
    {
        Boolean testResult = getPersistentClassInfo().getTestedDeactivate();
        if (testResult == null)
        {
            callDeactivate = this.newDeactivate();
            this.getPersistentClassInfo().setTestedDeactivate(callDeactivate);
        } else
        {
            callDeactivate = testResult.booleanValue();
        }

        if (callDeactivate)
        {
            session().addToDeactivateList(this);
        }
    }

    /**
     * For ooObj subclasses, reflection finds the public deactivate(DeactivateInfo); if ooObj
     * itself declares the method, the class has not overridden it and no call is needed.
     * PersistentEvents targets that are not ooObj get false unless interfaceOverride is set.
     */
    private boolean newDeactivate()
    {
        if (!(getRawTarget() instanceof PersistentEvents))
        {
            return false;
        }
        if (interfaceOverride)
        {
            return true;
        }

        if (ooObj.class.isInstance(getTarget()))
        {
            Class ooObjClass = ooObj.class;
            Class testClass = getTarget().getClass();
            Method deactivate = null;

            try
            {
                deactivate = testClass.getMethod("deactivate", classArray);
            } catch (NoSuchMethodException nsme)
            {
                return false;
            }

            if (deactivate.getDeclaringClass() == ooObjClass)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Recomputes the answer for this persistor alone, without updating the per-class cache, and
     * joins the deactivate list whatever the result.
     */
    void setInterfaceOverride(boolean flag)
    {
        interfaceOverride = flag;
        callDeactivate = this.newDeactivate();
        session().addToDeactivateList(this);
    }

    /**
     * Populates relationship fields without reading the buffer, allocating the target first if
     * needed.
     */
    static void explicitPopulate(ooObjPersistor persistor)
    {
        persistor.connection().ooObj_populateRelationship(persistor.getTarget(), persistor.getClassMap(), ToManyRelationship.class, ToOneRelationship.class);
    }

    /**
     * Splits on ':' characters, so "name:age" gives {"name","age"}. StringTokenizer drops empty
     * pieces, so "a::b" gives two fields, and " " gives the single field " ".
     */
    private String[] parse(String reqFieldSet)
    {
        if (reqFieldSet.equals(""))
        {
            return new String[0];
        }

        StringTokenizer strTokens = new StringTokenizer(reqFieldSet, ":");
        int countTokens = strTokens.countTokens();

        String fields[] = new String[countTokens];

        for (int i = 0; i < countTokens; i++)
        {
            fields[i] = strTokens.nextToken();
        }
        return fields;
    }

}
