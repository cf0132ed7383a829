/*
 * Persistent object that keeps string-keyed preferences in an ooMap reached through a one-to-one
 * relationship. hasFederatedDatabasePreferences and federatedDatabasePreferences look up one
 * object by a fixed name in the projects database; the latter creates, commits and then names one
 * when the lookup fails. The key accessors run inside transactionWrapped on this object's session.
 * Writes create the map on first use inside a named map container and wrap each value in a
 * MapValueBase. Reads convert the whole map into a read-only Map.
 */
package solvelor;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

/*
 * Class to represent Solvelor preferences that are stored and modified within the db.
 */
class Preferences extends ooObj {
	/**
	 * Name under which the container for preference maps is stored inside this object's container.
	 */
	private static final String MAP_CONTAINER_NAME = "SolvelorPreferencesMapContainer";
	private static final String FD_PREFS_NAME = "SOLVELOR_FEDERATED_DATABASE_PREFS";
	
	/* map of String keys to MapValueBase values */
	private ToOneRelationship preferencesMap;

	/** -------------- Relationship Definitions -------------- */

	private static OneToOne preferencesMap_Relationship() {
		// Binds the preferencesMap field to an ooMap target.
		return new OneToOne("preferencesMap", "com.dorvevik.db.util.ooMap", null, (byte) 3, (byte) 3,
				false, false, (byte) 0);
	}
	
	/** -------------- Relationship Access -------------- */

	private ToOneRelationship getPreferencesMapRelationship() {
		fetch();
		return preferencesMap;
	}
	
	/** -------------- Static -------------- */

	/**
	 * @return	true if the database's SOLVELOR_FEDERATED_DATABASE_PREFS has been named.
	 */
	static boolean hasFederatedDatabasePreferences() {
		// These static methods use the current context, because no instance session exists yet.
		DataContext ctx = DataContext.currentContext();
		ctx.beginTransaction();
		try {
			boolean result = false;
			try {
				//	throws ObjyRuntimeException if no such object exists
				ctx.dbUtils().getProjectsDB().lookupObj(FD_PREFS_NAME);
				// Reached only when lookupObj does not throw, so true means the name resolved.
				result = true;
			}
			catch (ObjyRuntimeException exc) {
				result = false;
			}
			
			// The lookup failure is caught inside, so both outcomes commit.
			ctx.commitTransaction();
			return result;			
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Unable to retrieve database preferences object. " + e.getMessage(), e);
		}
	}
	
	/**
	 * @return a preferences object for the database's SOLVELOR_FEDERATED_DATABASE_PREFS.
	 * 	 If no such object exists, this method creates one.
	 */
	static Preferences federatedDatabasePreferences() {
		DataContext ctx = DataContext.currentContext();
		ctx.beginTransaction();
		try {
			Preferences result;
			try {
				//	throws ObjyRuntimeException if no such object exists
				result = (Preferences)ctx.dbUtils().getProjectsDB().lookupObj(FD_PREFS_NAME);
			}
			catch (ObjyRuntimeException exc) {
				result = new Preferences();
				//	commit the new empty object before naming it
				ctx.dbUtils().getProjectsContainer().cluster(result);
				// If nameObj then fails, the abort below rolls back only the naming; the clustered
				// object is already committed.
				ctx.commitTransaction();
				ctx.beginTransaction();
				ctx.dbUtils().getProjectsDB().nameObj(result, FD_PREFS_NAME);
			}
			
			ctx.commitTransaction();
			return result;			
		} catch (EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Unable to retrieve database preferences object. " + e.getMessage(), e);
		}
	}
	
	/** -------------- Special Accessors -------------- */

	void setStringForKey(String key, String value) {
		// Final copies let the anonymous Runnable capture the arguments.
		final String keyFinal = key;
		final String valueFinal = value;
		transactionWrapped(new Runnable() {
			@Override
			public void run() {
				writeProperty(keyFinal, valueFinal, getPreferencesMapRelationship());
			}
		});		
	}

	String getStringForKey(String key) {
		final String keyFinal = key;
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Returns null when no map has been formed yet or the key is absent.
				if (getPreferencesMapRelationship().exists()) {
					ooMap prefs = (ooMap)(getPreferencesMapRelationship().get());
					// getPreferences rebuilds the full Map on each call. A stored value that is
					// not a String fails the cast, and transactionWrapped wraps that in a
					// SolvelorException.
					if (getPreferences().containsKey(keyFinal)) {
						return (String)(getPreferences().get(keyFinal));
					}
				}
				return null;				
			}
		});		
	}

	/** -------------- Protected Methods -------------- */

	protected ooContObj getMapContainer() {
		// On first use lookupObj throws, so a new container is created, clustered and named; later
		// calls find it by name.
		ooContObj c = getContainer();

		ooContObj mapContainer;
		try {
			mapContainer = (ooContObj) c.lookupObj(MAP_CONTAINER_NAME);
		} catch (ObjyRuntimeException e) {
			mapContainer = new ooContObj();
			c.cluster(mapContainer);
			c.nameObj(mapContainer, MAP_CONTAINER_NAME);
		}

		return mapContainer;
	}

	protected void writeProperty(String key, Object value, ToOneRelationship map) {

		// check if map is null, if so, create it
		ooMap props;
		// The map is created lazily on the first write: it is clustered in the map container, then
		// formed into the relationship.
		if (!map.exists()) {
			props = new ooMap();
			getMapContainer().cluster(props);
			map.form(props);
		} else {
			props = (ooMap) map.get();
		}

		// A null result means the value could not be converted, and it is reported before the map
		// is touched.
		MapValueBase v = MapValueBase.mapValueForValue(value, props);
		if (v == null) {
			throw new PropertyConversionException();
		}

		// add is used for a new key and replace for an existing one, so each key keeps a single
		// value.
		if (!((ooMap) map.get()).isMember(key)) {
			((ooMap) map.get()).add(v, key);
		} else {
			((ooMap) map.get()).replace(v, key);
		}
	}

	/**
	 * Begins a transaction on this object's session and commits after the block, or aborts on any
	 * exception. EntityValidationException passes through as is; others become SolvelorException.
	 */
	protected void transactionWrapped(Runnable block) {
		DataContext ctx = DataContext.getContextForSession(getSession());

		ctx.beginTransaction();
		try {
			block.run();
			ctx.commitTransaction();

		} catch (EntityValidationException e) {
			ctx.abortTransaction();
			throw e;

		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed. " + e.getMessage(), e);
		}
	}

	/**
	 * Same flow as the Runnable variant, but it returns the block's result after the commit.
	 */
	protected <T> T transactionWrapped(Callable<T> block) {
		DataContext ctx = DataContext.getContextForSession(getSession());

		ctx.beginTransaction();
		try {
			T result = block.call();
			ctx.commitTransaction();
			return result;
			
		} catch (EntityValidationException e) {
			ctx.abortTransaction();
			throw e;

		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed: " + e.getMessage(), e);
		}
	}

	private Map<String, Object> getPreferences() {
		return mapFromooMap((ooMap) getPreferencesMapRelationship().get());
	}
	
	protected Map<String, Object> mapFromooMap(ooMap map) {
		// Hashtable rejects null values, so an entry whose getObjectValue returns null throws a
		// NullPointerException here.
		Map<String, Object> result = new Hashtable<>();
		
		Iterator mapItr = map.keys();
		while (mapItr.hasNext()) {
			// Keys are cast to String, matching the String keys that writeProperty adds.
			String key = (String)(mapItr.next());
			MapValueBase v = (MapValueBase)(map.lookup(key));
			result.put(key, v.getObjectValue());
		}
		
		return Collections.unmodifiableMap(result);
	}
}
