package solvelor;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

/**
 * Records database encryption keys.
 * <p>
 * The default key of a database is kept in a small persistent record in that database: an
 * {@link ooMap} named {@value #ENCRYPTION_KEY_RECORD_NAME} that maps
 * {@value #DEFAULT_KEY_ID} to the key id as a {@link StringValue}.
 */
class EncryptionKeyUtilities {

	static final String ENCRYPTION_KEY_RECORD_NAME = "SOLVELOR_ENCRYPTION_KEYS";
	static final String DEFAULT_KEY_ID = "DEFAULT_ENCRYPTION_KEY_ID";

	private EncryptionKeyUtilities() {
	}

	/**
	 * Record {@code keyId} as the default encryption key of {@code db}.
	 * @param db the database
	 * @param keyId id of the encryption key
	 */
	static void setDefaultEncryptionKey(ooDBObj db, String keyId) {
		DataContext ctx = DataContext.getContextForSession(db.getSession());
		ctx.beginTransaction();
		try {
			ooMap keys;
			try {
				//	throws ObjyRuntimeException if no such object exists
				keys = (ooMap) db.lookupObj(ENCRYPTION_KEY_RECORD_NAME);
			}
			catch (ObjyRuntimeException exc) {
				keys = new ooMap();
				db.getDefaultContainer().cluster(keys);
				db.nameObj(keys, ENCRYPTION_KEY_RECORD_NAME);
			}

			StringValue v = MapValueBase.mapValueForStringValue(keyId, keys);
			if (keys.isMember(DEFAULT_KEY_ID)) {
				keys.replace(v, DEFAULT_KEY_ID);
			} else {
				keys.add(v, DEFAULT_KEY_ID);
			}

			ctx.commitTransaction();
		} catch (EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Unable to set database encryption key: " + e.getMessage(), e);
		}
	}
}
