/*
 * Implements the persistor for a database container: it holds the external-interface handle of one
 * container and forwards naming, page statistics, deletion, refresh, flush, locking, scans, index
 * management and control transfer to connection() using that handle. Every public operation takes
 * the session monitor inside a try block and releases it in finally, and most check that the
 * session is joined and active before calling out. One constructor wraps an existing container
 * from a handle; the other two create a new container in a database, bind the target object and
 * flag the container as updated. Per transaction it keeps a version number and a generation count:
 * markContainer re-reads the version when the session's transaction ID changes, and commit_cleanup
 * advances both when the container was updated.
 */
package com.dorvevik.pm;

import com.dorvevik.db.ObjectAlreadyPersistentException;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooAPObj;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.iapp.Persistent;
import com.dorvevik.db.iapp.PooAPObj;
import com.dorvevik.db.iapp.PooContObj;

///////////////////////////////////////////////////////////////
// Class ooContObjPersistor

final class ooContObjPersistor extends ooObjPersistor implements
		PooContObj {

	// constructor methods

	ooContObjPersistor(SessionPersistor s, long handle, long typeNumber) {

		// the constructor for the session

		super();

		// fetch the initial database state of this
		// through the external interface

		session(s);
		// Recording the current transaction ID here means a markContainer call later in the same
		// transaction skips re-reading the version number.
		setTransactionID(session().getTransactionID());

		connectionId(handle);
		// The container already exists, so its version is read from the database rather than
		// starting at 1 as in the creating constructors.
		setVersion(connection().ooContObj_getVersionNumber(connectionId()));

		// Class info is resolved from the numeric type number, whereas the creating constructors
		// resolve it from a class name.
		setPersistentClassInfo(session().providePersistentClassInfo(typeNumber));

		setFetchRequired(false);
		setObjStateEmpty();
	}

	/**
	 * Creates a new container in the database owned by dbPer; the name and the npgs, ppgs and
	 * nsmpgs values are passed unchanged to ooContObj_new together with the shape number of
	 * sclass.
	 */
	ooContObjPersistor(ooDBObjPersistor dbPer, Object target, String sclass,
			String cname, long npgs, long ppgs, long nsmpgs) {

		super();

		// create this object in the cache of dbPer and the database

		// using the target session and external interface

		session(dbPer.session());
		// The database has to be set before the container is created: otherwise db() would look it
		// up with ooContObj_containedIn on a handle that has not been assigned yet.
		setDB(dbPer);
		// setting the container shape number from the class name
		setPersistentClassInfo(session().providePersistentClassInfo(sclass));

		long l = connection().ooContObj_new(db().connectionId(), 
		        getPersistentClassInfo().getShapeNumber(), cname, npgs,
				ppgs, nsmpgs);

		// A handle of -1 means the external interface could not create the container, and the
		// constructor throws before any handle, version or target is recorded.
		if (l == -1)

			throw new ObjyRuntimeException("Could not create the container");

		connectionId(l);
		// A new container starts at version 1; because of the update mark below, the next
		// commit_cleanup raises it to 2.
		setVersion(1);

		// With a null target the persistor stays unbound. Otherwise the target is linked back to
		// this persistor and its to-many and to-one relationship fields are populated through the
		// class map.
		if (target != null) {

			((ooContObj) target).setPersistor(this);
			setTarget(target);

			connection().ooObj_populateRelationship(target, getClassMap(),
					ToManyRelationship.class, ToOneRelationship.class);

		}

		setTransactionID(session().getTransactionID());
		// The transaction ID was set on the line above, so markContainer skips the version query
		// and only sets updated.
		markContainer(true);
		setFetchRequired(false);
		makeDirty();
	}

	/**
	 * Follows the same steps as the other creating constructor, but calls the wider ooContObj_new
	 * overload with the extra index count, flag and host and path names; here nsmpgs is an int.
	 */
	ooContObjPersistor(ooDBObjPersistor dbPer, Object target, String sclass,
			String cname, long npgs, long ppgs, int ngbvidx,
			boolean isobj, String hname, String pname, int nsmpgs) {

		super();

		// create this object in the cache of dbPer and the database

		// using the target session and external interface

		session(dbPer.session());
		setDB(dbPer);
		// setting the container shape number from the class name

		setPersistentClassInfo(session().providePersistentClassInfo(sclass));

		long l = connection().ooContObj_new(db().connectionId(),
		        getPersistentClassInfo().getShapeNumber(), cname, npgs, ppgs,
				ngbvidx, isobj, hname, pname, nsmpgs);

		if (l == -1)

			throw new ObjyRuntimeException("Could not create the container");

		connectionId(l);

		setVersion(1);

		if (target != null) {

			((ooContObj) target).setPersistor(this);
			setTarget(target);

			connection().ooObj_populateRelationship(target, getClassMap(),
					ToManyRelationship.class, ToOneRelationship.class);

		}

		setTransactionID(session().getTransactionID());
		markContainer(true);
		setFetchRequired(false);
		makeDirty();
	}

	// determine if the current transaction has the container
	// buffer consistency

	private long transactionID; // the id of the current transaction

	/**
	 * Only stores the ID; markContainer compares it with the session's current ID to decide
	 * whether the version must be read again.
	 */
	private void setTransactionID(long id) {

		transactionID = id;
		return;
	}
	
	/**
	 * Caches the last mode applied through lockNoProp; 9 is the value restored by commit_cleanup,
	 * abort_cleanup and releaseReadLock.
	 */
	private byte lockedMode = (byte)9;

	// interface service methods

	public ooDBObj getDB() {
	    
        try {
            
            // lockMonitor is called inside the try, so unlockMonitor runs even when lockMonitor,
            // an assertion or the external call throws; every public method below follows this
            // pattern.
            session().lockMonitor();
        
    		// Unlike the other accessors, this one requires only that the session is joined. On
    		// first use db() may also query the external interface.
    		assertJoined();
    
    		return db().getTarget();
    		
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public int getHash() {
	    
        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_hash(connectionId());
    		
        } finally {
            
            session().unlockMonitor();            
        }		

	}

	public String getName() {
	    
        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_name(connectionId());
    		
        } finally {
            
            session().unlockMonitor();            
        }		


	}

	public String getFileName() {

	    
        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_fileName(connectionId());
    		
        } finally {
            
            session().unlockMonitor();            
        }		

	}

	public String getHostName() {
		
	    
        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_hostName(connectionId());
    		
        } finally {
            
            session().unlockMonitor();            
        }		

	}

	public String getPathName() {
		
        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_pathName(connectionId());
    		
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public int getPageSize() {
        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_pageSize(connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public boolean isExternal() {

        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// A container counts as external when the external interface reports a non-empty file
    		// name for it.
    		return connection().ooContObj_fileName(connectionId())
    					.length() != 0;

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void changeSystemName(String systemName) {

        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// Passes only the system name, with null host, path and false;
    		// changeExternalContainerLocation does the reverse, passing a null name with host,
    		// path and flag.
    		connection().ooContObj_change(connectionId(),
    						systemName, null, null, false);

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void changeExternalContainerLocation(String hostName, String pathName,
			boolean b) {

        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		connection().ooContObj_change(connectionId(), null,
    						hostName, pathName, b);

    		return;

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public long getNumLogicalPages() {

        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_numLogicalPages(
    				connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public long getCountLogicalPages() {

        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_countLogicalPages(
    				connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public long getPageCount() {

        try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_nPage(connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public long getGrowthFactor() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_percentGrow(connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public long getNumber() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_number(connectionId());
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public int getMaxPagesForSmallPageMap() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();
    		return connection().ooContObj_maxPagesForSmallPageMap(
    					connectionId());
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void delete() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// delete this from the database and from the cache

    		connection().ooContObj_delete(connectionId());
    		// The external delete runs first, and then the session removes this persistor from its
    		// cache under the same handle, both while the monitor is held.
    		session().deleteContainer(this, connectionId());

    		return;

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void deleteNoProp() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// delete this from the database and from the cache

    		connection().ooContObj_deleteNoProp(connectionId());
    		// Same sequence as delete, but uses the no-propagation external call; the cache
    		// removal is identical.
    		session().deleteContainer(this, connectionId());

    		return;
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public boolean isUpdated() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return connection().ooContObj_isUpdated(connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void refresh(int oMode) {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// refresh the container, mark it fetch required

    		connection().ooContObj_refreshOpen(connectionId(),
    				asCheckedOpenMode(oMode));
    		// After the container is reopened in the checked mode, it and the objects in it are
    		// marked as needing a fetch, so cached state is reloaded. Setting transactionID to 0
    		// makes the next markContainer read the version again unless the session's ID is
    		// itself 0.
    		markFetchRequired();
    		session().containerObjectsMarkFetchRequired(connectionId());
    		session().refresh_cleanup();
    		transactionID = 0;

    		return;

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void flush() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// run the container flush
    		session().flushContainer(connectionId());

    		return;

        } finally {
            
            session().unlockMonitor();            
        }		
	}

	/**
	 * The cached lock mode is reset to 9 after the monitor is released, and only if the external
	 * call did not throw; after that, lockNoProp calls out again for any mode above 9.
	 */
	public void releaseReadLock() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		// forward to the external interface

    		connection().ooContObj_releaseReadLock(connectionId());

        } finally {
            
            session().unlockMonitor();            
        }		
    	
		// reset the cached lock mode
		setLockedMode((byte)9);
	}

	public void lockNoProp(int lMode) {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

	        // The external lock is requested only when the new mode is above the cached one. For
	        // example, with 9 cached, a request for 10 calls out and caches 10, and a repeated
	        // request for 10 is skipped. The int is narrowed to a byte when cached.
	        if (getLockedMode() < lMode) {
	        	
    			// forward the operation to the external interface
    
    			connection().ooContObj_lockNoProp(connectionId(), asCheckedLockMode(lMode));
    			
    			setLockedMode((byte)lMode);

	        }
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void cluster(Object object) {

		try {
            
            session().lockMonitor();
        
            // Only null is checked here; the session and persistence checks happen in p_cluster.
            assertNotNull(object, "cluster argument");
    		p_cluster(object);
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public Iterator contains() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		return new Iterator(new ooContObjContainedObjItr(
    						this));
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public Iterator scan(String className) {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		assertNotNull(className, "class name");

    		// The class name is turned into a shape number through the session; unlike the
    		// predicate scans, there is no flush first.
    		return new Iterator(new ooContObjScanItr(this,
    				shapeNumberFor(className)));
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public Iterator scan(String className, String predicate) {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		assertNotNull(className, "class name");
    		assertNotNull(predicate, "predicate");

    		// flush the cache/database to make sure that the result
    		// of the scan is consistent
    		session().flushForScanWithPredicate();

    		return new Iterator(new ooContObjScanPredItr(
    						this, shapeNumberFor(className), predicate,
    						0));
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public Iterator scan(String className, String predicate, int accessMode) {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();

    		assertNotNull(className, "class name");
    		assertNotNull(predicate, "predicate");

    		// Only modes 0 and 1 are accepted; any other value throws before the flush.
    		if (accessMode != 1
    				&& accessMode != 0)
    			throw new ObjyRuntimeException(
    				"access mode should be \"oo.oocAll\" or \"oo.oocPublic\"");

    		session().flushForScanWithPredicate();

    		return new Iterator(new ooContObjScanPredItr(
    						this, shapeNumberFor(className), predicate, accessMode));
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void addIndex(String indexName, String className, String attrList) {

		try {
            
            session().lockMonitor();
            
            p_addIndex(indexName, className, attrList, false);
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void addUniqueIndex(String indexName, String className,
			String attrList) {

		try {
            
            session().lockMonitor();
        
            p_addIndex(indexName, className, attrList, true);
        } finally {
            
            session().unlockMonitor();            
        }		

	}
	
	/**
	 * Without new catalogs the index container is always the database's index container. With new
	 * catalogs it is this container when the index exists here, otherwise the database's. For
	 * example, a name not found locally resolves to db().provideDBIndexCont().
	 */
	private ooContObjPersistor provideIndexContainer(String indexName) {

		ooContObjPersistor cont = this;

		if (!connection().SchemaManager_fdUsesNewCatalogs()) {
			cont = db().provideDBIndexCont();

		} else {
			if (!Index.Has(this, this, indexName)) {
				cont = db().provideDBIndexCont();
			}
		}

		return cont;
	}

	public void dropIndex(String indexName) {

		try {
            
            session().lockMonitor();
        
            Index.Drop(this, provideIndexContainer(indexName), indexName);
        } finally {
            
            session().unlockMonitor();            
        }		

	}
	
	/**
	 * With new catalogs an index counts as present if it is in either this container or the
	 * database index container, and the local lookup is tried first.
	 */
	public boolean hasIndex(String indexName) {
		
		try {
            
            session().lockMonitor();
        
            boolean ret = false;

			if (!connection().SchemaManager_fdUsesNewCatalogs()) {

				ret = Index.Has(this, db().provideDBIndexCont(), indexName);

			} else {

				if (Index.Has(this, this, indexName)
						|| Index.Has(this, db().provideDBIndexCont(), indexName)) {
					ret = true;
				} else {
					ret = false;
				}

			}

			return ret;
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public boolean indexConsistent(String indexName) {

		try {
            
            session().lockMonitor();
        
            // Uses the same container choice as dropIndex, so both operations look in the same
            // place.
            return Index.Consistent(this, provideIndexContainer(indexName), indexName);
            

        } finally {
            
            session().unlockMonitor();            
        }		


	}

	public void convertObjects() {

    	try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();
            
            connection().ooContObj_convertObjects(connectionId());
            
        } finally {
            
            session().unlockMonitor();            
        }		
    }

	public void returnControl() {

				
		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();
            
            connection().ooContObj_returnControl(connectionId());
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public void transferControl(PooAPObj controller) {

		try {
            
            session().lockMonitor();
            
            assertJoinedAndActiveForLockedSession();
            
            // The controller must belong to the same session as this container before its handle
            // is passed to the external call.
            assertInSameSession(controller.getSession());
            
            connection().ooContObj_transferControl(connectionId(), controller
    				.connectionId());
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	public ooAPObj getControlledBy() {

		try {
            
            session().lockMonitor();
        
            assertJoinedAndActiveForLockedSession();
            
            long l = connection().ooContObj_controlledBy(connectionId());
            
            // A handle of -1 means no controller. Otherwise the handle is resolved to a cached
            // persistor through provideAP, and that persistor's target is returned.
            if (l == -1) 
            	return null;
            
            return provideAP(l).getTarget();
        } finally {
            
            session().unlockMonitor();            
        }		
	}

	// concrete implementation of abstract methods

	boolean isContainer() {

		return true;
	}

	void commit_cleanup() {

		super.commit_cleanup();

		// Example: at version 2 with updated set, commit gives version 3 and generations one
		// higher. Generations go back to 0 on reaching Short.MAX_VALUE (32767), so the short never
		// overflows.
		if (updated) {
			setVersion(getVersion() + 1);
			generations++;
			if (generations >= Short.MAX_VALUE) {
				generations = 0;
			}
			updated = false;
		}
		
		setLockedMode((byte)9);

		return;
	}

	void abort_cleanup() {

		super.abort_cleanup();
		// Abort leaves the version unchanged and clears the generation count and the update flag.
		generations = 0;
		updated = false;
		
		setLockedMode((byte)9);
		
		return;
	}

	ooObjPersistor p_cluster(Object object) {

		// cluster a not yet persistent object or container
		// in this container

		assertJoinedAndActive();
		assertPersistentClass(object);

		Persistent targetObject = (Persistent) object;

		// For an already persistent object, the same-session check runs first, so an object from
		// another session fails that assertion instead of reaching
		// ObjectAlreadyPersistentException.
		if (target_isPersistent(targetObject)) {

			assertInSameSession(getSession(), target_getSession(targetObject));

			throw new ObjectAlreadyPersistentException(
					"object is already persistent");
		}

		// A container gets a container persistor placed in this container; any other object gets
		// an object persistor with two zero arguments.
		if (targetObject instanceof ooContObj)

			return session().provideNewContPersistor(targetObject, this);

		else
			return session().provideNewObjPersistor(targetObject, this, 0, 
                    0);
	}

	void setDB(ooDBObjPersistor dbPer) {

		db = dbPer;
		return;
	}

	// retrieve the database of this container, looked up
	// lazily from the session on first use

	ooDBObjPersistor db() {

		// Containers built by the creating constructors already have db set. Containers built from
		// a handle resolve it through ooContObj_containedIn on the first call and keep it from
		// then on.
		if (db == null)

			db = session().provideDB(
							connection().ooContObj_containedIn(
									connectionId()));

		return db;
	}

	ooContObj getTargetCont() {

		return (ooContObj) getTarget();
	}

	// container's version number
	private int version;

	void setVersion(int ver) {

		version = ver;
		return;
	}

	int getVersion() {

		return version;
	}

	// the number of committed generations with no re-write

	private short generations;

	short getGenerations() {

		return generations;
	}

	// container service methods

	private boolean updated;

	void markContainer(boolean isUpdateRequest) {

		// 1) if the transaction id has changed, query the
		// 	  version number and if the current version is
		// 	  larger than the previous one, reset generations
		// 2) if this is an update request, mark it updated

		if (session().getTransactionID() != transactionID) {
			// Example: stored ID 5, session ID 7, cached version 3, database reports 4. The stored
			// ID becomes 7, the version becomes 4, and generations go back to 0. If the ID is
			// unchanged, nothing is queried.
			transactionID = session().getTransactionID();
			int prevVersion = getVersion();
			setVersion(connection().ooContObj_getVersionNumber(
					connectionId()));
			if (getVersion() > prevVersion) {
				generations = 0;
			}
		}

		// The update flag is only ever set here and is cleared by commit_cleanup or abort_cleanup.
		if (isUpdateRequest && !updated)
			updated = true;
		return;
	}

	// lookup services

	ooObjPersistor p_lookupObj(String n) {

		assertNotNull(n, "scopeName name");

		// A result of -1 means no object has that scope name, and null is returned; otherwise the
		// handle is resolved to either an object or a container persistor.
		long r = connection().ooContObj_lookupObj(connectionId(), n, 0);

		if (r == -1)
			return null;

		return provideObjOrCont(r);
	}

	// constructor fields

	private ooDBObjPersistor db; // the database

	// index methods

	private void p_addIndex(String indexName, String className, String attrList, boolean unique) {

		// Duplicate names are rejected using the same two-location check as hasIndex. The new
		// index goes into this container with new catalogs, and into the database index container
		// otherwise.
		if (hasIndex(indexName))
			throw new ObjyRuntimeException("index: " + indexName
					+ " already exists");

		else
			Index.Create(this,
					connection().SchemaManager_fdUsesNewCatalogs() ? this : db().provideDBIndexCont(),
					indexName, className, attrList, unique);
		return;
	}
	
	ooContObjPersistor cont() {
		// Returns this persistor itself.
		return this;
	}

	/**
	 * These accessors are public and do not take the monitor, unlike the container operations
	 * above.
	 */
	public byte getLockedMode() {
		return lockedMode;
	}

	public void setLockedMode(byte lockedMode) {
		this.lockedMode = lockedMode;
	}
	
}
