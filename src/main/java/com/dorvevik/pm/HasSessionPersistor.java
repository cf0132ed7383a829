package com.dorvevik.pm;

import com.dorvevik.db.NonPersistentClassException;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.iapp.Persistent;

abstract public class HasSessionPersistor extends RootPersistor {

	// state flags

	// only ap database version is required before target is set
	protected static final byte OBJ_EMPTY = 0;

	// initial db snapshot exists, before fetch is executed
	protected static final byte OBJ_STALE = 1 << 0;

	// fetched
	protected static final byte OBJ_FETCHED = 1 << 1;

	// fetched and modified and not committed nor flushed
	protected static final byte OBJ_MODIFIED = OBJ_FETCHED;

	// flushed modifications
	protected static final byte OBJ_FLUSHED = 1 << 3;

	// is a database version
	protected static final byte OBJ_IS_DB = 1 << 4;

	// is an application version
	protected static final byte OBJ_IS_AP = 1 << 5;

	// committed modifications
	protected static final byte OBJ_COMMITTED = 1 << 6;

	// dead object
	protected static final byte OBJ_DEAD = (byte) 0xFF; // object no longer exists
														// in the database 

	// object cache state
	private SessionPersistor session; // cache session

	// state of object in the cache
	protected byte objState = OBJ_EMPTY; // the states

	// connection id for session
	private long externalHandle = 0; // handle in the external interface

	// state service methods
	public byte getObjState() {

		return objState;
	}

	public void setObjState(byte byFlag) {

		objState = byFlag;
		return;
	}

	public void setObjStateEmpty() {

		objState = OBJ_EMPTY;
		return;
	}

	public void setObjStateStale() {

		objState = OBJ_STALE;
		return;
	}

	public void setObjStateFetched() {

		objState = OBJ_FETCHED;
		return;
	}

	public void setObjStateModified() {

		objState = OBJ_MODIFIED;
		return;
	}

	public void setObjIsAp() {

		objState = OBJ_IS_AP;
		return;
	}

	public void setObjIsDb() {

		objState = OBJ_IS_DB;
		return;
	}

	public boolean objIsAp() {

		return objState == OBJ_IS_AP;
	}

	public boolean objIsDb() {

		return objState == OBJ_IS_DB;
	}

	public void setObjStateCommitted() {

		// an empty object stays empty

		if (objState != OBJ_EMPTY) {

			objState = OBJ_COMMITTED;
		}

		return;
	}

	public void setObjStateFlushed() {

		objState = OBJ_FLUSHED;
		return;
	}

	public boolean isObjFlushed() {
		return objState == OBJ_FLUSHED;
	}

	public void setObjStateDead() {

		objState = OBJ_DEAD;
		return;
	}

	public boolean isObjDead() {
		return objState == OBJ_DEAD;
	}

	public boolean isObjEmpty() {
		return objState == OBJ_EMPTY;
	}

	public SessionPersistor session() {

		return session;
	}

	protected void session(SessionPersistor sp) {

		session = sp;
		return;
	}

	public Session getSession() {

		return session.getTarget();
	}

	// external interface service methods

	protected ExternalInterface connection() {

		return session().connection();
	}

	public long connectionId() {

		return externalHandle;
	}

	protected void connectionId(long l) {

		externalHandle = l;
		return;
	}

	protected void invalidateConnectionId() {

		externalHandle = -1;
		return;
	}

	protected boolean connectionIdInvalid() {

		return externalHandle == -1;
	}

	long shapeNumberFor(String sClassName) {
		return session().shapeNumberFor(sClassName);
	}

	// session assertion methods

	void assertJoined() {

		session().assertJoined();
		return;
	}

	void assertJoinedAndActive() {

		session().assertJoinedAndActive();
		return;
	}

	void assertJoinedAndActiveForLockedSession() {

		session().assertJoinedAndActiveForLockedSession();
		return;
	}

	void assertNotInBegin() {

		session().assertNotInBegin();
		return;
	}

	void assertInSameSession() {

		session().assertInSameSession();
		return;
	}

	void assertInSameSession(SessionPersistor sp) {

		session().assertInSameSession(sp);
		return;
	}

	void assertInSameSession(Session s) {

		session().assertInSameSession(s);
		return;
	}

	void assertInSameSession(SessionPersistor sp1, SessionPersistor sp2) {

		session().assertInSameSession(sp1, sp2);
		return;
	}

	void assertInSameSession(Session s1, Session s2) {

		session().assertInSameSession(s1, s2);
		return;
	}

	void assertPersistentClass(Object obj) {

		if (!(obj instanceof Persistent)) {

			String cn = (obj == null ? "null" : obj.getClass().getName());
			throw new NonPersistentClassException("Attempt to use a non persistent capable class " + cn, cn);
		}

		return;
	}

}
