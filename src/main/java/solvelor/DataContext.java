package solvelor;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ExceptionInfo;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.ooAPObj;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooFDObj;
import com.dorvevik.db.app.ooId;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.ooSessionDataNotFound;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Manages a connection to an Solvelor data store.
 * 
 * A DataContext wraps a single Objectivity session and is registered with that session. Queries
 * run on worker threads that each use their own context obtained from the data store coordinator.
 * 
 * Objects persisted through a DataContext are subclasses of EntityBase.
 */
public class DataContext {

	private static final String SOLVELOR_CENTRAL_PARTITION_KEY = "SOLVELOR_CENTRAL_PARTITION";
	private Session objySession;
	private DataStoreCoordinator coordinator;
	private Set<EntityBase> dirtyObjects;
	private static final String OVSessionAuthenticatedUserKey = "OVSessionAuthenticatedUser";
	private static final String OVDataContextKey = "OVDataContextKey";
	private static final String UserAndGroupsDatabaseName = "OVDBUsersAndGroups";
	private static final String ProjectsDatabaseName = "OVProjects";
	private static final String SourcesDatabaseName = ProjectsDatabaseName;
	private static final String LargeObjectsDatabaseName = "LargeObjectsMaps";

	private boolean lenientMode;
	private DatabaseUtils dbLayout;
	private ExecutorService executorService;

	private static final int QUERY_QUEUE_SIZE = 1000;

	private DataStoreCoordinator getCoordinator() {
		return coordinator;
	}

	public Session getSession() {
		return objySession;
	}

	/**
	 * Construct a new DataContext and register it with the given session.
	 * 
	 * @param s
	 *            the objectivity session to use
	 * @param dsc
	 *            the data store this context belongs to
	 */
	private DataContext(Session s, DataStoreCoordinator dsc) {
		objySession = s;
		coordinator = dsc;
		dirtyObjects = new HashSet<EntityBase>();
		executorService = Executors.newCachedThreadPool();
		setAllowsIncompleteData(false);
		registerContextWithSession(getSession());
	}

	void setSession(Session s) {
		objySession = s;
	}

	static DataContext getContext(Session session, DataStoreCoordinator dsc, boolean doCheckOnline) {
		if (getContextForSession(session) != null) {
			return getContextForSession(session);
		}
		DataContext dc = new DataContext(session, dsc);
		if (doCheckOnline) {
			dc.beginTransaction();
			try {
				if (dc.getAP().isOnline()) {
					if (!dc.checkOnline()) {
						dc.getAP().setOnline(false);
					}
				}
				dc.commitTransaction();
			} catch (Exception e) {
				dc.commitTransaction();
				throw new SolvelorException(e.getMessage(), e);
			}
		}
		return dc;
	}

	static DataContext getContextForSession(Session session) {
		DataContextSessionData d = null;
		try {
			d = (DataContextSessionData) session.getSessionData(OVDataContextKey);
		} catch (ooSessionDataNotFound e) {
			Solvelor.getLogger().debug(e.getMessage());
			return null;
		}
		if (d == null) {
			return null;
		}
		return d.getContext();
	}

	private void registerContextWithSession(Session session) {
		DataContextSessionData sessionData;
		try {
			sessionData = (DataContextSessionData) session.getSessionData(OVDataContextKey);
			sessionData.setContext(this);
		} catch (ooSessionDataNotFound e) {
			// nothing registered for this session yet
			sessionData = new DataContextSessionData(this);
			session.setSessionData(OVDataContextKey, sessionData);
		}
	}

	@SuppressWarnings("unused")
	static DataContext currentContext() {
		return getContextForSession(Session.getCurrent());
	}

	DatabaseUtils dbUtils() {
		if (dbLayout == null) {
			dbLayout = new DatabaseUtils(this);
		}
		return dbLayout;
	}

	/**
	 * Sets the central partition name. This is the central server that this local file is connected to.
	 * The central server will be used to synchronize data amongst various locally connected instances.
	 * 
	 * @param name
	 *            the partition name
	 */
	public void setCentralPartition(String name) {
		if (name == null || name.isEmpty()) {
			throw new SolvelorException("Name cannot be empty! Please try again.");
		} else {
			beginTransaction();
			try {
				Preferences p = Preferences.federatedDatabasePreferences();
				setAPForPrefNode(p, name, -1);
				commitTransaction();
			} catch (Exception e) {
				commitTransaction(e.getMessage());
				throw new SolvelorException(e.getMessage(), e.getCause());
			}
		}
	}

	/**
	 * Sets the central partition number. This is the central server that this local file is connected to.
	 * The central server will be used to synchronize data amongst various locally connected instances.
	 * 
	 * @param number
	 *            the partition number
	 */
	public void setCentralPartition(long number) {
		beginTransaction();
		try {
			Preferences p = Preferences.federatedDatabasePreferences();
			setAPForPrefNode(p, null, number);
			commitTransaction();
		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage());
		}
	}

	protected void setAPForPrefNode(Preferences node, String name, long number) {
		if (name == null) {
			Iterator<ooAPObj> i = getFD().containedAPs();
			while (i.hasNext()) {
				ooAPObj ap = i.next();
				if (ap.getNumber() == number) {
					name = ap.getName();
					break;
				}
			}
			if (name == null) {
				throw new SolvelorException("Could not retrieve the partition name with number " + number + ". " + "Please make sure you are physically connected to this partition.");
			}
		} else {
			try {
				getFD().lookupAP(name);
			} catch (Exception e) {
				throw new SolvelorException("Partition " + name + " does not exist or is not accessible. " + "Please make sure you are physically connected to this partition.", e);
			}
		}
		node.setStringForKey(SOLVELOR_CENTRAL_PARTITION_KEY, name);
	}

	/**
	 * Change the password for the current authenticated user. The user's old
	 * password must be specified.
	 * 
	 * @param old_password
	 *            the user's old password
	 * @param new_password
	 *            the user's new password
	 * @throws UserAuthenticationException
	 */
	public void changePassword(String old_password, String new_password) throws UserAuthenticationException {
		User current = currentAuthenticatedUser();
		if (!authenticateUser(current.getUserName(), old_password)) {
			throw new SolvelorException("Wrong password for user " + currentAuthenticatedUser().getUserName());
		} else {
			beginTransaction();
			try {
				current.setPassword(new_password);
				commitTransaction();
			} catch (Exception e) {
				abortTransaction();
				throw new SolvelorException("Unable to change password. " + e.getMessage());
			}
		}
	}

	/**
	 * Authenticate against the existing user database with a given username and
	 * password.
	 * 
	 * @param username
	 *            the user name
	 * @param password
	 *            the user's password
	 * 
	 * @throws SolvelorException
	 *             if the user database is missing or the login fails
	 * @return True if authentication was successful
	 */
	public boolean authenticateUser(String username, String password) throws UserAuthenticationException {
		User u;
		boolean foundDatabase = true;
		beginTransaction();
		if (!getSession().getFD().hasDB(UserAndGroupsDatabaseName)) {
			foundDatabase = false;
		}
		commitTransaction();
		if (!foundDatabase) {
			throw new SolvelorException("User does not exist. You must be online and connected to the central server to add a new user.");
		}
		u = getUser(username);
		beginTransaction();
		try {
			if (!u.checkPassword(password)) {
				throw new UserAuthenticationException("Incorrect password");
			} else {
				setAuthenticatedUser(u);
			}
			commitTransaction();
			return true;

		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage());
		}
	}

	void setAuthenticatedUser(User u) throws UserAuthenticationException {
		try {
			UserSessionData sessionData = (UserSessionData) getSession().getSessionData(OVSessionAuthenticatedUserKey);
			sessionData.setUser(u);
		} catch (ooSessionDataNotFound e) {
			getSession().setSessionData(OVSessionAuthenticatedUserKey, new UserSessionData(u));
		} catch (ObjyRuntimeException e) {
			throw new UserAuthenticationException("A user is already authenticated");
		}
	}

	User getUser(String username) {
		beginTransaction();
		User u = User.userWithName(dbUtils().getUsersAndGroupsDB(), username);
		commitTransaction();
		if (u != null) {
			return u;
		} else {
			beginTransaction();
			try {
				Iterator<User> itr;
				itr = dbUtils().getUsersAndGroupsDB().scan(User.class.getName(), "");
				while (itr.hasNext()) {
					User candidate = itr.next();
					if (username != null && username.equals(candidate.getUserName())) {
						return candidate;
					}
				}
				return null;
			} catch (Exception e) {
				throw new SolvelorException("Unable to scan for user. " + e.getMessage());
			} finally {
				commitTransaction();
			}
		}
	}

	/**
	 * Get the current authenticated user.
	 * 
	 * @return the authenticated user
	 */
	public User currentAuthenticatedUser() {

		UserSessionData d = null;
		try {
			d = (UserSessionData) getSession().getSessionData(OVSessionAuthenticatedUserKey);
		} catch (ooSessionDataNotFound e) {
			return null;
		} catch (java.lang.NullPointerException e) {
			return null;
		}
		if (d == null) {
			return null;
		} else {
			return d.getUser();
		}
	}

	/**
	 * Log out the current authenticated user.
	 */
	public void logout() {
		if (currentAuthenticatedUser() != null) {
			UserSessionData sessionData = (UserSessionData) getSession().getSessionData(OVSessionAuthenticatedUserKey);
			sessionData.setUser(null);
		}
	}

	ooFDObj getFD() {
		return getSession().getFD();
	}

	/**
	 * Get a stored query saved by the current authenticated user.
	 * 
	 * @param name
	 *            the query name to retrieve
	 * 
	 * @return the stored query
	 */
	public SavedQuery getMyQuery(String name) {
		try {
			Iterator<SavedQuery> i = query(currentAuthenticatedUser().getUserDB(), SavedQuery.class, "name == " + StringValue.predicateLiteral(name));
			if (i.hasNext()) {
				return i.next();
			}
			return null;
		} catch (SolvelorException e) {
			Solvelor.getLogger().debug(e.getMessage());
			return null;
		}
	}

	/**
	 * Get a list of stored queries with a matching name
	 * 
	 * @param name
	 *            the name to match against
	 * 
	 * @return the stored queries
	 */
	public SavedQuery[] getQueries(String name) {
		ArrayList<SavedQuery> queries = new ArrayList<SavedQuery>();

		try {
			Iterator<SavedQuery> i = query(currentAuthenticatedUser().getUserDB(), SavedQuery.class, "name == " + StringValue.predicateLiteral(name));
			while (i.hasNext()) {
				queries.add(i.next());
			}
		} catch (SolvelorException e) {
			Solvelor.getLogger().debug(e.getMessage());
		}
		return queries.toArray(new SavedQuery[0]);
	}

	/**
	 * Stores a query with the given name
	 * 
	 * @param name
	 *            name of the query, must be unique for this user
	 * @param resultType
	 *            the entity type returned by the query given as an EntityBase
	 *            subclass
	 * @param pql
	 *            the PQL query string
	 * @param expressionTreeData
	 *            the serialized query expression tree data
	 * 
	 * @return a reference to the saved query
	 * 
	 * @throws SolvelorException
	 *             if the query cannot be saved (e.g., there is already a query
	 *             by this name)
	 */
	public SavedQuery insertQuery(String name, String resultType, String pql, byte[] expressionTreeData) {
		return insertQuery(name, resultType, pql, expressionTreeData, false);
	}

	/**
	 * Stores a query with the given name
	 * 
	 * @param name
	 *            name of the query, must be unique for this user
	 * @param resultType
	 *            the entity type returned by the query given as an EntityBase
	 *            subclass
	 * @param pql
	 *            the PQL query string
	 * @param expressionTreeData
	 *            the serialized query expression tree data
	 * @param overwrite
	 *            whether an existing query with the same name is overwritten
	 * 
	 * @return a reference to the saved query
	 */
	public SavedQuery insertQuery(String name, String resultType, String pql, byte[] expressionTreeData, boolean overwrite) {
		return insertQuery(name, resultType, pql, expressionTreeData, overwrite, false);
	}

	/**
	 * Stores a synchronization query with the given name
	 * 
	 * @param name
	 *            name of the query, must be unique for this user
	 * @param resultType
	 *            the entity type returned by the query given as an EntityBase
	 *            subclass
	 * @param pql
	 *            the PQL query string
	 * @param expressionTreeData
	 *            the serialized query expression tree data
	 * 
	 * @return a reference to the saved query
	 * 
	 * @throws SolvelorException
	 *             if the query cannot be saved (e.g., there is already a query
	 *             by this name)
	 */
	public SavedQuery insertSynchronizationQuery(String name, String resultType, String pql, byte[] expressionTreeData) {
		return insertSynchronizationQuery(name, resultType, pql, expressionTreeData, false);
	}

	/**
	 * Stores a synchronization query with the given name
	 * 
	 * @param name
	 *            name of the query, must be unique for this user
	 * @param resultType
	 *            the entity type returned by the query given as an EntityBase
	 *            subclass
	 * @param pql
	 *            the PQL query string
	 * @param expressionTreeData
	 *            the serialized query expression tree data
	 * @param overwrite
	 *            whether an existing query with the same name is overwritten
	 * 
	 * @return a reference to the saved query
	 */
	public SavedQuery insertSynchronizationQuery(String name, String resultType, String pql, byte[] expressionTreeData, boolean overwrite) {
		return insertQuery(name, resultType, pql, expressionTreeData, overwrite, true);
	}

	SavedQuery insertQuery(String name, String resultType, String pql, byte[] expressionTreeData, boolean overwrite, boolean synchronization) {
		SavedQuery s = getMyQuery(name);
		beginTransaction();
		try {
			if (s == null) {
				return SavedQuery.insertSavedQuery(currentAuthenticatedUser().getUserDB().getDefaultContainer(), currentAuthenticatedUser(), name, resultType, pql, expressionTreeData, synchronization);
			} else if (!overwrite) {
				throw new SolvelorException("A query with the name '" + name + "' already exists.");
			} else if (!s.canWrite()) {
				throw new SolvelorException("Permission denied to overwrite SavedQuery");
			} else {
				s.setResultType(resultType);
				s.setPredicateString(pql);
				s.setExpressionTree(expressionTreeData);
				s.setIsSynchronizationQuery(synchronization);
				return s;
			}
		} catch (EntityValidationException e) {
			abortTransaction();
			throw e;
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException("Failed to insert query", e);
		} finally {
			if (isActiveTransaction()) {
				commitTransaction();
			}
		}
	}

	/**
	 * Runs a saved query
	 * 
	 * @param s
	 *            the saved query specifying entity and PQL predicate
	 * @return the query result set
	 */
	public <T extends EntityBase> Iterator<T> query(SavedQuery s) {
		return query(s.getResultType(), s.getPredicateString());
	}

	/**
	 * Runs a PQL query with the given PQL predicate on the given entity string
	 * 
	 * @param entityName
	 *            the entity string on which to search
	 * @param predicatePQL
	 *            the PQL predicate string
	 * @return the query result set
	 */
	@SuppressWarnings("unchecked")
	public <T extends EntityBase> Iterator<T> query(String entityName, String predicatePQL) {
		String prefixedEntityName = entityName.startsWith("solvelor.") ? entityName : "solvelor." + entityName;
		try {
			return query((Class<? extends EntityBase>) Class.forName(prefixedEntityName), predicatePQL);
		} catch (ClassNotFoundException e) {
			throw new SolvelorException(entityName + " does not exist in the Solvelor database.");
		}
	}

	/**
	 * Runs a query for objects of the given entity class matching the given
	 * predicate
	 * 
	 * @param entity
	 *            type of entity, subclass of {@link EntityBase}
	 * @param predicatePQL
	 *            the predicate
	 * @return the query result set
	 */
	@SuppressWarnings("unchecked")
	public <T extends EntityBase> Iterator<T> query(Class<? extends EntityBase> entity, String predicatePQL) {
		if (Project.class.isAssignableFrom(entity)) {
			return (Iterator<T>) query(dbUtils().getProjectsDB(), entity, predicatePQL);
		} else if (Source.class.isAssignableFrom(entity)) {
			return (Iterator<T>) query(dbUtils().getSourcesDB(), entity, predicatePQL);
		} else if (Experiment.class.isAssignableFrom(entity)) {
			Set<Experiment> exps = new HashSet<Experiment>();
			for (Project p : getProjectList()) {
				exps.addAll(p.getExperimentList(predicatePQL));
			}
			return (Iterator<T>) exps.iterator();
		} else if (EpochGroup.class.isAssignableFrom(entity)) {
			Set<Experiment> exps = new HashSet<Experiment>();
			for (Project p : getProjectList()) {
				exps.addAll(p.getExperimentList());
			}
			AggregateIterator<T> i = new AggregateIterator<T>();
			for (Experiment exp : exps) {
				ooDBObj db = null;
				beginTransaction();
				try {
					db = exp.getExperimentDB();
				} finally {
					commitTransaction();
				}
				i.addIterator(query(EpochGroup.container(db), entity, predicatePQL));
			}
			return i;
		} else {
			return query(getFD(), entity, predicatePQL);
		}
	}
	
	String getAuthenticatedUserKey() {
		return OVSessionAuthenticatedUserKey;
	}

	<T1 extends EntityBase, T2> Iterator<T1> query(final T2 scope, final Class<? extends EntityBase> entity, final String predicatePQL) {
		if (DataContext.this.currentAuthenticatedUser() == null) {
			throw new SolvelorException("Unauthenticated users can't read from the database");
		} else if (!(scope instanceof ooFDObj) && !(scope instanceof ooDBObj) && !(scope instanceof ooContObj)) {
			throw new SolvelorException(scope + " cannot be used as a query scope.");
		} else {
			// the scan runs on a worker thread and hands result ids over through this bounded queue
			final BlockingQueue<ooId> queue = new LinkedBlockingQueue<ooId>(QUERY_QUEUE_SIZE);
			ooId localOID = null;
			beginTransaction();
			try {
				if (scope instanceof ooDBObj) {
					localOID = ((ooDBObj) scope).getOid();
				} else if (scope instanceof ooContObj) {
					localOID = ((ooContObj) scope).getOid();
				}
				commitTransaction();
			} catch (Exception e) {
				commitTransaction(e.getMessage());
				throw new SolvelorException(e.getMessage(), e);
			}
			final ooId oid = localOID;

			final String transformedPredicatePQL = transformPQL(predicatePQL);

			Runnable r = new Runnable() {
				public void run() {
					DataContext ctx = getCoordinator().getContext();
					// read-only open mode
					ctx.getSession().setOpenMode(1);
					try {
						UserSessionData sessionData = (UserSessionData) ctx.getSession().getSessionData(OVSessionAuthenticatedUserKey);
						sessionData.setUser(currentAuthenticatedUser());
					} catch (ooSessionDataNotFound e) {
						ctx.getSession().setSessionData(OVSessionAuthenticatedUserKey, new UserSessionData(currentAuthenticatedUser()));
					}

					ctx.beginTransaction();
					try {
						com.dorvevik.db.app.Iterator itr = null;
						if (scope instanceof ooFDObj) {
							itr = ctx.getSession().getFD().scan(entity.getName(), transformedPredicatePQL);
						} else if (scope instanceof ooDBObj) {
							ooDBObj dbScope = (ooDBObj) ctx.getSession().getFD().objectFrom(oid);
							itr = dbScope.scan(entity.getName(), transformedPredicatePQL);
						} else if (scope instanceof ooContObj) {
							ooContObj contScope = (ooContObj) ctx.getSession().getFD().objectFrom(oid);
							itr = contScope.scan(entity.getName(), transformedPredicatePQL);

						}
						while (itr.hasNext()) {
							queue.put(((ooObj) itr.next()).getOid());
							synchronized (queue) {
								queue.notifyAll();
							}
						}
						synchronized (queue) {
							queue.notifyAll();
						}
					} catch (ObjyRuntimeException e) {
						Vector errors = e.errors();
						String msg = e.getMessage() + "\n";
						boolean onlyWarnings = true;
						if (errors != null) {
							Enumeration errs = errors.elements();
							ExceptionInfo ei = null;
							while (errs.hasMoreElements()) {
								ei = (ExceptionInfo) errs.nextElement();
								// level 1 is a warning
								if (ei.getLevel() != 1) {
									onlyWarnings = false;
								}
								msg += "Error " + ei.getId() + "\n" + ei.getMessage() + "\n";
							}
						}
						if (onlyWarnings && errors != null) {
							return;
						}
						throw new SolvelorException(msg);
					} catch (Exception e) {
						throw new SolvelorException(e.getMessage());
					} finally {
						ctx.commitTransaction();
						ctx.close();
					}
				}
			};
			return query(r, new QueryIterator<T1>(this, queue));
		}
	}
	
	<T1 extends EntityBase, T2> Iterator<T1> query(Runnable r, DataContextQueryIterator<T1> queryIterator) {
		queryIterator.setQueryTask(getExecutorService().submit(r));
		
		return queryIterator;
	}
	
	Runnable getAuthenticateUserRunnable(final String username, final BlockingQueue<ooId> queue, final DataStoreCoordinator coordinator) {
		return new Runnable() {
			public void run() {
				DataContext ctx = coordinator.getContext();
				try {
					UserSessionData sessionData = (UserSessionData) ctx.getSession().getSessionData(OVSessionAuthenticatedUserKey);
					sessionData.setUser(DataContext.this.currentAuthenticatedUser());
				} catch (ooSessionDataNotFound e) {
					ctx.getSession().setSessionData(OVSessionAuthenticatedUserKey, new UserSessionData(DataContext.this.currentAuthenticatedUser()));
				}
				
				ctx.beginTransaction();
				try {
					com.dorvevik.db.app.Iterator itr = null;
					
					itr = ctx.dbUtils().getUsersAndGroupsDB().scan(User.class.getName(), "");
					while (itr.hasNext()) {
						User candidate = (User) itr.next();
						if (username == null || !username.equals(candidate.getUserName())) {
							continue;
						}
						queue.put(candidate.getOid());
						synchronized(queue) { 
							queue.notifyAll(); 
						}

					}
					synchronized(queue) { 
						queue.notifyAll();
					}
				} catch (ObjyRuntimeException e) {
					Vector errors = e.errors();
					String msg = e.getMessage() + "\n";
					boolean onlyWarnings = true;
					if (errors != null) {
						Enumeration errs = errors.elements();
						ExceptionInfo ei = null;
						while (errs.hasMoreElements()) {
							ei = (ExceptionInfo) errs.nextElement();
							// level 1 is a warning
							if (ei.getLevel() != 1) {
								onlyWarnings = false;
							}
							msg += "Error " + ei.getId() + "\n" + ei.getMessage() + "\n";
						}
					}
					if (onlyWarnings && errors != null) {
						return;
					}
					throw new SolvelorException(msg);
				} catch (Exception e) {
					throw new SolvelorException(e.getMessage());
				} finally {
					ctx.commitTransaction();
					ctx.close();
				}
			}
		};
	}

	/**
	 * Get an object by URI
	 * @param uri the URI to match
	 * @return the object or null if not found
	 */
	public EntityBase objectWithURI(String uri) {
		try {
			return objectWithURI(new URI(uri));
		} catch (URISyntaxException e) {
			throw new SolvelorException(uri + " is an invalid URI string", e);
		}
	}

	/**
	 * Get an object by URI
	 * @param uri the URI to match
	 * @return the object or null if not found
	 */
	public EntityBase objectWithURI(URI uri) {
		if (!uri.getScheme().equalsIgnoreCase("solvelor")) {
			throw new SolvelorException(uri + " does not represent an entity in the Solvelor database.");
		} else {
			EntityBase result = null;
			String uuid = null;
			beginTransaction();
			try {
				String oidString = "#" + uri.getFragment();
				uuid = uri.getPath().substring(1, uri.getPath().length() - 1);
				try {
					result = (EntityBase) getSession().getFD().objectFrom(oidString);
				} catch (ObjyRuntimeException e) {
					result = null;
				}
			} finally {
				commitTransaction();
			}
			if (result == null || !result.getUuid().equals(uuid)) {
				result = objectWithUUID(uuid);
			}
			return result;
		}
	}
	
	/**
	 * Get an object by UUID
	 * @param uuid the UUID to match
	 * @return the object or null if not found
	 */
	public EntityBase objectWithUUID(String uuid) {
		EntityBase result = null;
		Iterator<EntityBase> itr = query(EntityBase.class, "uuid == '" + uuid + "'");
		if (itr.hasNext()) {
			result = itr.next();
			if (itr.hasNext()) {
				throw new SolvelorException("More than one object instance has UUID " + uuid);
			} else {
				return result;
			}
		} else {
			return null;
		}
	}

	/**
	 * Starts a transaction on the internal Objectivity session
	 */
	public void beginTransaction() {
		if(isClosed()) {
			throw new SolvelorException("Context is closed. Cannot begin transaction");
		}
		getSession().begin();
		getSession().setAllowNonQuorumRead();
	}

	/**
	 * Commits a transaction on the internal Objectivity session
	 */
	public void commitTransaction() {
		commitTransaction(true, "");
	}
	
	void commitTransaction(String msg) {
		commitTransaction(true, msg);
	}

	void commitTransaction(boolean validate) {
		commitTransaction(validate, "");
	}
	
	void commitTransaction(boolean validate, String errorMsg) {
		if (!isActiveTransaction()) {
			throw new DataContextException("No active transaction! " + errorMsg);
		} else {
			try {
				if (validate && !isNestedTransaction()) {
					validateDirtyObjects();
				}
				getSession().commit();
				if (!isActiveTransaction()) {
					clearDirtyObjects();
				}
			} catch (RuntimeException e) {
				abortTransaction();
				clearDirtyObjects();
				throw e;
			}
		}
	}

	protected void clearDirtyObjects() {
		getMutableDirtyObjects().clear();
	}

	private void validateDirtyObjects() {
		Set<EntityBase> invalid = new HashSet<EntityBase>();
		String msg = "";
		for (EntityBase e : getDirtyObjects()) {
			ValidationResult errors = e.validate();
			if (!errors.isValid()) {
				if (allowsIncompleteData() && e.canWrite()) {
					e.setIncomplete(true);
				} else {
					msg += errors.getErrors() + "\n";
					invalid.add(e);
				}
			}
		}
		if (!invalid.isEmpty()) {
			throw new EntityValidationException(msg, invalid);
		}
	}

	/**
	 * Aborts a transaction on the internal Objectivity session
	 */

	public void abortTransaction() {
		if (isActiveTransaction()) {
			clearDirtyObjects();
			getSession().abort();
		}
	}

	/**
	 * Returns true if the current session has an open transaction
	 * 
	 * @return true if in a transaction
	 */
	public boolean isActiveTransaction() {
		return getSession().isOpen();
	}

	@Override
	protected void finalize() throws Throwable {
		if(getSession() != null) {
			close();
		}
		super.finalize();
	}
	
	public void close() {
		if(isClosed()) {
			return;
		}
		ExecutorService e = getExecutorService();
		try {
			if(e != null) {
				e.shutdown();
				if(!e.awaitTermination(3, TimeUnit.SECONDS)) {
					e.shutdownNow();
				}
			}
		} catch (InterruptedException ex) {}
		clearDirtyObjects();
		getCoordinator().closeContext(this);
		
		objySession = null;
		coordinator = null;
	}

	public boolean isClosed() {
		return getCoordinator() == null;
	}
	
	void unregisterWithSession(Session session) {
		DataContextSessionData sessionData = (DataContextSessionData) getSession().getSessionData(OVDataContextKey);
		sessionData.setContext(null);
	}

	/**
	 * Creates a new Project with the given project name and associates it with
	 * this DataContext
	 * 
	 * @param name
	 * 				the name of the new project
	 * @param purpose
	 *            the experimental purpose of the new project
	 * @param start
	 *            the start time of the new project
	 * @return the newly created project
	 */
	public Project insertProject(String name, String purpose, DateTime start) {
		return insertProject(name, purpose, start, null);
	}
	
	/**
	 * Creates a new Project with the given project name and associates it with
	 * this DataContext
	 * 
	 * @param name
	 * 				the name of the new project
	 * @param purpose
	 *            the experimental purpose of the new project
	 * @param start
	 *            the start time of the new project
	 * @param end
	 *            the end time of the new project
	 * @return the newly created project
	 */
	public Project insertProject(String name, String purpose, DateTime start, DateTime end) {
		if(!isOnline()) {
			throw new OfflineInsertException();
		}
		beginTransaction();
		try {
			Project result = Project.insertProject(dbUtils().getProjectsContainer(), currentAuthenticatedUser(), purpose, name, start, end);
			commitTransaction();
			return result;
		} catch (SolvelorException e) {
			abortTransaction();
			throw e;
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException("Unable to insert project", e);
		}
	}

	/**
	 * Insert a new source
	 * 
	 * @param label
	 *            The label for this new source
	 * @return the new source
	 */

	public Source insertSource(String label) {
		if(!isOnline()) {
			throw new OfflineInsertException();
		}
		beginTransaction();
		try {
			Source s = Source.insertSource(dbUtils().getSourcesContainer(), currentAuthenticatedUser(), label);
			commitTransaction();
			return s;
		} catch (SolvelorException e) {
			abortTransaction();
			throw e;
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException(e.getMessage(), e);
		}
	}

	/**
	 * Add a user to the data store
	 * 
	 * @param username
	 *            the user name
	 * @param password
	 *            the user's password
	 * @return the new user
	 * @throws SolvelorException
	 */
	public User addUser(String username, String password) throws SolvelorException {
		if (currentAuthenticatedUser() == null) {
			throw new SolvelorException("You must be authenticated to add a user.");
		} else {
			return addUserUnauthenticated(username, password);
		}
	}

	User addUserUnauthenticated(String username, String password) {
		if(!isOnline()) {
			throw new OfflineInsertException();
		}
		User result = null;
		beginTransaction();
		try {
			if (User.userWithName(dbUtils().getUsersAndGroupsDB(), username) != null) {
				throw new SolvelorException("User " + username + " already exists.");
			}
			result = new User(dbUtils().getUsersAndGroupsDB(), username, password);
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException("Unable to add user. " + e.getMessage(), e); 
		} finally {
			if (isActiveTransaction()) {
				commitTransaction();
			}
		}
		return result;
	}

	/**
	 * Get the users iterator. There is no guarantee as to the order of this list
	 */
	public Iterator<User> getUsersIterator() {
		return query(dbUtils().getUsersAndGroupsDB(), User.class, "true");
	}

	/**
	 * Get the sorted user names of all of the users in the data store
	 */
	public String[] getUserNames() {
		ArrayList<String> names = new ArrayList<String>();
		Iterator<User> i = getUsersIterator();
		while (i.hasNext()) {
			names.add(i.next().getUserName());
		}
		Collections.sort(names);
		return names.toArray(new String[0]);
	}

	/**
	 * Access the collection of dirty objects. This collection will be empty if
	 * either a) a successful commit has taken place and no changes have been
	 * since, or b) a transaction abortion has taken place.
	 * 
	 * @return the dirty objects collection
	 */
	Collection<EntityBase> getDirtyObjects() {
		return Collections.unmodifiableCollection(dirtyObjects);
	}

	private Set<EntityBase> getMutableDirtyObjects() {
		return dirtyObjects;
	}

	void markDirty(EntityBase o) {
		getMutableDirtyObjects().add(o);
	}

	public boolean allowsIncompleteData() {
		return lenientMode;
	}

	public void setAllowsIncompleteData(boolean allow) {
		lenientMode = allow;
	}

	boolean isNestedTransaction() {
		return getSession().nestCount() > 1;
	}

	public Project[] getProjects(String projectName) {
		return getProjectList(projectName).toArray(new Project[0]);
	}

	protected List<Project> getProjectList(String projectName) {
		return scanProjects("name == " + StringValue.predicateLiteral(projectName));
	}

	private List<Project> scanProjects(String pql) {
		Iterator<Project> itr;
		itr = query(dbUtils().getProjectsDB(), Project.class, pql);

		List<Project> result = new LinkedList<Project>();
		while (itr.hasNext()) {
			Project current = itr.next();
			// validity is checked inside a transaction
			beginTransaction();
			if (current != null && current.isValid()) {
				result.add(current);
			}
			commitTransaction();
		}
		Collections.sort(result, TimelineElement.startTimeComparator());
		return Collections.unmodifiableList(result);
	}

	/**
	 * Get a list of the sources
	 */
	public Source[] getSources() {
		return scanSources("").toArray(new Source[0]);
	}

	/**
	 * Get a list of the sources with the given label
	 */
	public Source[] getSources(String sourceLabel) {
		return getSourceList(sourceLabel).toArray(new Source[0]);
	}

	protected List<Source> getSourceList(String sourceLabel) {
		return scanSources("label == " + StringValue.predicateLiteral(sourceLabel));
	}

	private List<Source> scanSources(String pql) {
		Iterator<EntityBase> itr = query(dbUtils().getSourcesDB(), Source.class, pql);
		List<Source> result = new LinkedList<Source>();
		while (itr.hasNext()) {
			beginTransaction();
			Source current = (Source) itr.next();
			if (current != null && current.isValid()) {
				result.add(current);
			}
			commitTransaction();
		}
		Collections.sort(result);
		return Collections.unmodifiableList(result);
	}

	/**
	 * Get a list of the projects
	 */
	public Project[] getProjects() {
		return getProjectList().toArray(new Project[0]);
	}

	protected List<Project> getProjectList() {
		return scanProjects("");
	}
	
	/**
	 * Gets all of the user's tags
	 * @return a list of the tags
	 */
	public KeywordTag[] getTags() {
		return new ArrayList<KeywordTag>(getTagCollection()).toArray(new KeywordTag[0]);
	}
	
	protected Collection<KeywordTag> getTagCollection() {
		beginTransaction();
		try {
			HashMap<String, KeywordTag> taglist = new HashMap<String, KeywordTag>();
			Iterator itr = currentAuthenticatedUser().getUserDB().scan(KeywordTag.class.getName(), "");
			while (itr.hasNext()) {
				KeywordTag tag = (KeywordTag) itr.next();
				taglist.put(tag.getTag(), tag);
			}
			commitTransaction();
			return taglist.values();
		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage(), e);
		}
	}
	
	/**
	 * Gets all annotations with the given tag for all users
	 * @param label the tag
	 * @return a list of the tagged annotations
	 */
	public Annotation[] getAnnotationsWithTag(String label) {
		return getAnnotationSet(label).toArray(new Annotation[0]);
	}
	
	@SuppressWarnings("unchecked")
	Set<Annotation> getAnnotationSet(String label) {
		Iterator<User> userItr;
		beginTransaction();
		try {
			Set<Annotation> annotations = new HashSet<Annotation>();
			userItr = getUsersIterator();
			while (userItr.hasNext()) {
				User next = userItr.next();
				KeywordTag annotationLabel = KeywordTag.keywordTagWithTag(label, next);
				annotations.addAll((Collection<? extends Annotation>) annotationLabel.getTaggedSet(Annotation.class));
			}
			
			return annotations;
		} finally {
			commitTransaction();
		}
	}
	
	/**
	 * Gets user's annotations with the given tag
	 * @param label the tag
	 * @return a list of the tagged annotations
	 */
	public Annotation[] getMyAnnotationsWithTag(String label) { 
		return getMyAnnotationSet(label).toArray(new Annotation[0]);
	}
	
	@SuppressWarnings("unchecked")
	Set<Annotation> getMyAnnotationSet(String label) {
		beginTransaction();
		try {
			KeywordTag annotationLabel = KeywordTag.keywordTagWithTag(label, currentAuthenticatedUser());
			return (Set<Annotation>) annotationLabel.getTaggedSet(Annotation.class);
		} finally {
			commitTransaction();
		}
	}
	
	/**
	 * Gets the user's objects tagged with the given tag
	 * @param tag tag to search on
	 * @return the objects tagged with the tag
	 */
	public TaggableEntityBase[] getTaggedObjects(String tag){
		return getTaggedObjectSet(tag).toArray(new TaggableEntityBase[0]);
	}
	
	protected Set<TaggableEntityBase> getTaggedObjectSet(String tag) {
		beginTransaction();
		Set<TaggableEntityBase> objects = new HashSet<TaggableEntityBase>();
	
		try {
			Iterator<KeywordTag> itr;
			itr = currentAuthenticatedUser().getUserDB().scan(KeywordTag.class.getName(), "tag == '" + tag.replace("\\", "\\\\").replace("'", "\\'") + "'");

			while (itr.hasNext()) {
				KeywordTag t = itr.next();
				objects.addAll(t.getTaggedSet());
			}
			commitTransaction();
			return objects;
		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage(), e);
		}
	}
	
	/**
	 * Gets all objects tagged with the given tag
	 * @param tag tag to search on
	 * @return the objects tagged with the tag
	 */
	public TaggableEntityBase[] getAllTaggedObjects(String tag){
		return getAllTaggedObjectsSet(tag).toArray(new TaggableEntityBase[0]);
	}
	
	protected Set<TaggableEntityBase> getAllTaggedObjectsSet(String tag) {
		Iterator<KeywordTag> itr;
		itr = query(KeywordTag.class.getName(), "tag == '" + tag.replace("\\", "\\\\").replace("'", "\\'") + "'");
		Set<TaggableEntityBase> objects = new HashSet<TaggableEntityBase>();
	
		while (itr.hasNext()) {
			KeywordTag t = itr.next();
			objects.addAll(t.getTaggedSet());
		}
		return objects;
	}
	
	/**
	 * Gets all tags in the system, one per tag name
	 * @return a list of the tags
	 */
	public KeywordTag[] getAllTags() {
		return new ArrayList<KeywordTag>(getAllTagsCollection()).toArray(new KeywordTag[0]);
	}
	
	protected Collection<KeywordTag> getAllTagsCollection() {
		HashMap<String, KeywordTag> taglist = new HashMap<String, KeywordTag>();
		Iterator<KeywordTag> itr = query(KeywordTag.class.getName(), "");
		while (itr.hasNext()) {
			KeywordTag tag = itr.next();
			taglist.put(tag.getTag(), tag);
		}
		return taglist.values();
	}


	ExecutorService getExecutorService() {
		return executorService;
	}

	public SerializedObject[] tohdf5(Object[] list) {
		hdf5Visitor v = new hdf5Visitor();
		for (Object o : list) {
			if (o instanceof ooObj) {
				v.push((ooObj) o, true);
			}
		}
		Set<SerializedObject> set = v.getResultSet();
		return set.toArray(new SerializedObject[0]);
	}

	public SerializedObject[] tohdf5(Iterator i) {
		hdf5Visitor v = new hdf5Visitor();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof ooObj) {
				v.push((ooObj) o, true);
			}
		}
		Set<SerializedObject> set = v.getResultSet();
		return set.toArray(new SerializedObject[0]);
	}

	public void help() {
		ApiHelpLoader.browseClassJavaDoc(this.getClass());
	}
	
	protected boolean isOnline() {
		beginTransaction();
		boolean isOnline = false;
		try {
			isOnline = getAP().isOnline();
			commitTransaction();
			return isOnline;
		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage(), e);
		}
	}
	
	protected boolean checkOnline() {
		return getCentralPartition().isAccessible();
	}
	
	protected void resetSession() {
		getCoordinator().resetSessionOnContext(this);
		registerContextWithSession(getSession());
	}
	
	protected void goOffline(boolean includeResources, boolean includeResponses) {
		ooDBObj userDB = currentAuthenticatedUser().getUserDB();
		DBVisitor v = new DBVisitor(this, includeResources, includeResponses);
		goOffline(v, userDB);
	}
	
	protected void goOffline() {
		goOffline(false, true);
	}
	
	protected void goOffline(DBVisitor v, ooDBObj userDB) {
		if (!isOnline()) {
			return;
		}
		ooAPObj localAP = getAP();
		ooAPObj centralServer = null;
		
		beginTransaction();
		try {
			centralServer = getCentralPartition();
		} catch (Exception e) {
			Solvelor.getLogger().error("Could not reach the central partition. Local databases were not synced. " + e.getMessage());
			return;
		} finally {
			commitTransaction();
		}
		
		if (!localAP.equals(centralServer)) {
			Solvelor.getLogger().info("Running synchronization queries....");
			runSynchronizedQueries(v, userDB);

			HashSet<ooDBObj> databasesToSynchronize = new HashSet<ooDBObj>();
			
			beginTransaction();
			try {
				databasesToSynchronize = v.getResultSet();
				databasesToSynchronize.add(dbUtils().getUsersAndGroupsDB());
				databasesToSynchronize.add(dbUtils().getProjectsDB());
			} finally {
				commitTransaction();
			}

			Solvelor.getLogger().info("Downloading data from central server....");
			for (ooDBObj db : databasesToSynchronize) {
				replicateDB(db, centralServer, localAP);
				transferQuorum(db, localAP, centralServer);
			}
			transferQuorum(userDB, centralServer, localAP);
			databasesToSynchronize.add(userDB);
			
			Solvelor.getLogger().info("Copying modified local data to central server if any....");
			
			removeOldDBs(databasesToSynchronize, localAP, centralServer);
		}

		Solvelor.getLogger().info("Setting machine offline....");
		beginTransaction();
		try {
			getAP().setOnline(false);
			setTimeout(50);
			commitTransaction();
		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage(), e);
		}
		
		beginTransaction();
		UserSessionData sessionData = (UserSessionData) getSession().getSessionData(OVSessionAuthenticatedUserKey);
		ooId userid = sessionData.getUser().getOid();
		commitTransaction();
		
		resetSession();
		
		beginTransaction();
		User u = ((User) getSession().getFD().objectFrom(userid));
		getSession().setSessionData(OVSessionAuthenticatedUserKey, new UserSessionData(u));

		commitTransaction();
		Solvelor.getLogger().info("Done");
	}
	
	void setTimeout(long l) {
		getSession().setRPCTimeout(l);
	}
	
	protected String getCentralPartitionName() {
		return getCentralPartition().getName();
	}

	ooAPObj getCentralPartition() {
		ooAPObj centralPartition = null;
		beginTransaction();
		try {
			String central_partition_name = Preferences.federatedDatabasePreferences().getStringForKey(SOLVELOR_CENTRAL_PARTITION_KEY);
			if (central_partition_name == null) {
				// fall back to the partition with the lowest number
				Iterator<ooAPObj> i = getFD().containedAPs();
				long min = Long.MAX_VALUE;
				while (i.hasNext() && min > 1) {
					ooAPObj ap = i.next();
					if (ap.getNumber() < min) {
						min = ap.getNumber();
						centralPartition = ap;
					}
				}
				setCentralPartition(centralPartition.getNumber());
				if (!getCoordinator().missingCentralPartitionErrorDisplayed()) {
					Solvelor.getLogger().warn("Central partition not properly set! Using " 
							+ centralPartition.getName() + " as central partition. If this is correct, no further action is required."
							+ " If you need to change the central parition, use setCentralPartition(partitionName) or setCentralPartition(partitionNumber) "
							+ "while being physically connected to the partition.");
					getCoordinator().setMissingCentralPartitionErrorDisplayed(true);
				}
			} else {
				centralPartition = getFD().lookupAP(central_partition_name);
			}
			
			commitTransaction();
			return centralPartition;
		} catch (Exception e) {
			commitTransaction(e.getMessage());
			throw new SolvelorException(e.getMessage(), e);
		}
	}

	void runSynchronizedQueries(DBVisitor v, ooDBObj userDB) {
		Iterator<SavedQuery> queryIterator;
		queryIterator = query(userDB, SavedQuery.class, "active == true");
		if (!queryIterator.hasNext()) {
			throw new SolvelorException("Must have at least one synchronization query");
		}
		while (queryIterator.hasNext()) {
			SavedQuery q = queryIterator.next();
			if (!q.isSynchronizationQuery()) {
				continue;
			}
			Iterator itr = query(q);
			while (itr.hasNext()) {
				ooObj o = (ooObj) itr.next();
				v.push(o, true);
			}
		}
	}

	void transferQuorum(ooDBObj db, ooAPObj fromAP, ooAPObj toAP) {
		beginTransaction();
		try {
			if (db.hasImageIn(toAP)) {
				db.setImageWeight(toAP, 16383);
			} else {
				db.replicate(toAP, "", "", 16383);
			}
			
			if (db.hasImageIn(fromAP)) {
				db.setImageWeight(fromAP, 1);
			} else {
				db.replicate(fromAP, "", "", 1);
			}
			db.ensureImageInQuorum(toAP);
			commitTransaction();
		} catch (SolvelorException e) {
			abortTransaction();
			throw e;
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException(e.getMessage(), e.getCause());
		}
	}
	
	void replicateDB(ooDBObj db, ooAPObj fromAP, ooAPObj toAP) {
		beginTransaction();
		try {
			if (!db.hasImageIn(toAP)) {
				db.replicate(toAP, "", "", 1);
			}
			db.ensureImageInQuorum(toAP);
			commitTransaction();
		} catch (SolvelorException e) {
			abortTransaction();
			throw e;
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException(e.getMessage(), e.getCause());
		}
	}
	
	protected void removeOldDBs(HashSet<ooDBObj> newDBs, ooAPObj ap, ooAPObj centralServer) {
		beginTransaction();
		try {
			Iterator<ooDBObj> i = ap.imagesContainedIn();
			while (i.hasNext()) {
				ooDBObj db = i.next();
				if (!newDBs.contains(db)) {
					try {
						if (!db.hasImageIn(centralServer)) {
							replicateDB(db, ap, centralServer);
						}
						db.deleteImage(ap, false);
					} catch (Exception e) {
						abortTransaction();
						throw new SolvelorException(e.getMessage(), e.getCause());
					}
				}
			}
			commitTransaction();
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException(e.getMessage(), e.getCause());
		}
	}
	
	protected ooAPObj getAP() {
		beginTransaction();
		ooAPObj ap;
		try {
			ap = getSession().getFD().getBootAP();
		} catch (Exception e) {
			throw new SolvelorException("Could not get boot autonomous partition. " + e.getMessage(), e);
		} finally {
			commitTransaction();
		}
		return ap;
	}

	protected void goOnline() {
		if (isOnline()) {
			return; // already online
		}

		beginTransaction();
		try {
			getCentralPartition();
			// offline mode 0 while switching the partition online, then back to 1
			getSession().setOfflineMode(0);
			getAP().setOnline(true);;
			getSession().setOfflineMode(1);
			
			setTimeout(5000);
			commitTransaction();
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException("Could not go online. " + e.getMessage(), e);
		}
		
		beginTransaction();
		try {
		    ooAPObj localAP = getAP();
		    ooAPObj centralServer = getCentralPartition();
		    if (!localAP.equals(centralServer)) {
		    	Iterator<ooDBObj> dbitr = localAP.imagesContainedIn();
		    	while (dbitr.hasNext()) {
		    		transferQuorum(dbitr.next(), localAP, centralServer);
		    	}
		    }
			commitTransaction();
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException("Could not go online. " + e.getMessage(), e);
		}
	}
	
	String transformPQL(String original) {
		String[] distributedTransformations = {"keywords", "derivedresponses", "timelineannotations", "notes", "analysisrecords"};
		String converted = original;
		for (String toReplace : distributedTransformations) {
			converted = converted.replaceAll("(?i)" + toReplace + "\\(\\)", toReplace + "(#0-0-0-0)");
		}
		return converted;
	}
	
	/**
	 * Set the database default encryption key.
	 * @param keyId id of the Federated Database Encryption Key.
	 */
	public void setDefaultEncryptionKey(String keyId) {
		beginTransaction();
		try {
			boolean existing = dbUtils().hasProjectsDB();
			ooDBObj projectsDB = dbUtils().getProjectsDB(keyId);
			if (existing) {
				EncryptionKeyUtilities.setDefaultEncryptionKey(projectsDB, keyId);
			}

			commitTransaction();
			
			beginTransaction();
			Preferences.federatedDatabasePreferences().setStringForKey("SOLVELOR_DEFAULT_ENCRYPTION_KEY_ID", keyId);
			commitTransaction();
		} catch (Exception e) {
			abortTransaction();
			throw new SolvelorException("Unable to set Federated Database default encryption key: " + e.getMessage(), e);
		}
	}
}
