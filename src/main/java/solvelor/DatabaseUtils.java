package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooFDObj;

/**
 * Locates (and creates when missing) the databases and containers of the Solvelor layout
 * for a DataContext.
 */
class DatabaseUtils {
	/* the same names as DataContext's */
	private static final String UserAndGroupsDatabaseName = "OVDBUsersAndGroups";
	private static final String ProjectsDatabaseName = "OVProjects";
	private static final String SourcesDatabaseName = ProjectsDatabaseName;

	private static final String ProjectsContainerName = "projects_container";
	private static final String SourcesContainerName = "sources_container";

	private final DataContext context;

	DatabaseUtils(DataContext ctx) {
		context = ctx;
	}

	private ooFDObj getFD() {
		return context.getSession().getFD();
	}

	/**
	 * @return the database of users and groups, created if needed
	 */
	ooDBObj getUsersAndGroupsDB() {
		return getDB(UserAndGroupsDatabaseName, null);
	}

	/**
	 * @return the projects database, created if needed
	 */
	ooDBObj getProjectsDB() {
		return getDB(ProjectsDatabaseName, null);
	}

	/**
	 * @param keyId
	 *            the encryption key of the projects database if it has to be created
	 * @return the projects database, created if needed
	 */
	ooDBObj getProjectsDB(String keyId) {
		return getDB(ProjectsDatabaseName, keyId);
	}

	/**
	 * @return true if the projects database exists
	 */
	boolean hasProjectsDB() {
		context.beginTransaction();
		try {
			boolean result = getFD().hasDB(ProjectsDatabaseName);
			context.commitTransaction();
			return result;
		} catch (Exception e) {
			context.abortTransaction();
			throw new SolvelorException("Unable to look up the projects database. " + e.getMessage(), e);
		}
	}

	/**
	 * @return the container of projects, created if needed
	 */
	ooContObj getProjectsContainer() {
		return getContainer(getProjectsDB(), ProjectsContainerName);
	}

	/**
	 * @return the sources database (the projects database), created if needed
	 */
	ooDBObj getSourcesDB() {
		return getDB(SourcesDatabaseName, null);
	}

	/**
	 * @return the container of sources, created if needed
	 */
	ooContObj getSourcesContainer() {
		return getContainer(getSourcesDB(), SourcesContainerName);
	}

	/**
	 * Create a new database.
	 * 
	 * @param name
	 *            the database name
	 * @return the new database
	 */
	ooDBObj newDB(String name) {
		return newDB(name, null);
	}

	/**
	 * Create a new database.
	 * 
	 * @param name
	 *            the database name
	 * @param keyId
	 *            the id of the database's encryption key, or null
	 * @return the new database
	 */
	ooDBObj newDB(String name, String keyId) {
		context.beginTransaction();
		try {
			ooDBObj db = getFD().newDB(name);
			context.commitTransaction();
			if (keyId != null) {
				EncryptionKeyUtilities.setDefaultEncryptionKey(db, keyId);
			}
			return db;
		} catch (SolvelorException e) {
			context.abortTransaction();
			throw e;
		} catch (Exception e) {
			context.abortTransaction();
			throw new SolvelorException("Unable to create database " + name + ". " + e.getMessage(), e);
		}
	}

	private ooDBObj getDB(String name, String keyId) {
		context.beginTransaction();
		try {
			ooDBObj db;
			if (getFD().hasDB(name)) {
				db = getFD().lookupDB(name);
			} else {
				db = newDB(name, keyId);
			}
			context.commitTransaction();
			return db;
		} catch (SolvelorException e) {
			context.abortTransaction();
			throw e;
		} catch (Exception e) {
			context.abortTransaction();
			throw new SolvelorException("Unable to open database " + name + ". " + e.getMessage(), e);
		}
	}

	private ooContObj getContainer(ooDBObj db, String name) {
		context.beginTransaction();
		try {
			if (!db.hasContainer(name)) {
				db.addContainer(new ooContObj(), name, 1, 0, 0);
			}
			ooContObj result = db.lookupContainer(name);
			context.commitTransaction();
			return result;
		} catch (Exception e) {
			context.abortTransaction();
			throw new SolvelorException("Unable to open container " + name + ". " + e.getMessage(), e);
		}
	}
}
