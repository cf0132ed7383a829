package solvelor;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.Iterator;
import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.Session;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooHashMapX;
import com.dorvevik.db.util.ooMap;
import com.dorvevik.db.util.ooTreeSetX;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The persistent root of all Solvelor entities.
 * 
 * Every entity has a universally unique identifier, an owner (the User who created it) and lives in
 * the session of the DataContext it was read or created through. Reads go through fetch() and
 * writes through markModified(); both run inside transactionWrapped blocks.
 */
public abstract class EntityBase extends ooObj implements IEntityBase {
	private static final String PROPERTIES_MAP_CONTAINER_NAME = "SolvelorPropertiesMapContainer";

	private String uuid;
	private boolean incomplete;

	/* the User who owns this entity (unformed for Users) */
	private ToOneRelationship owner;

	/* session given to a transient entity, used until it becomes persistent */
	private transient Session transientSession;

	/* true while this entity is new in the transaction that created it */
	private transient boolean createdInTransaction;

	/** -------------- Constructors -------------- */

	/**
	 * Database constructor. Also used by User for new objects: a fresh uuid is assigned
	 * (persistent objects read from the database get theirs from storage).
	 */
	protected EntityBase() {
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * Create an empty entity with a reference to a Session
	 * 
	 * @param s
	 *            the session whose DataContext this entity uses until it is made persistent
	 */
	protected EntityBase(Session s) {
		this();
		transientSession = s;
	}

	/**
	 * Create a new persistent entity.
	 * 
	 * @param scope
	 *            the container (or the entity) near which the new entity is clustered
	 * @param owner
	 *            the owner of the new entity
	 */
	protected EntityBase(ooObj scope, User owner) {
		scope.cluster(this);
		markModified(false);
		createdInTransaction = true;
		uuid = UUID.randomUUID().toString();
		if (owner != null) {
			getOwnerRelationship(false).form(owner);
		}
	}

	/** -------------- Relationship Definitions -------------- */

	private static OneToOne owner_Relationship() {
		return new OneToOne("owner", "solvelor.User", null, (byte) 3, (byte) 3, false, false, (byte) 0);
	}

	/** -------------- Relationship Access -------------- */

	private ToOneRelationship getOwnerRelationship() {
		return getOwnerRelationship(true);
	}

	private ToOneRelationship getOwnerRelationship(boolean checkAuthentication) {
		fetch(checkAuthentication);
		return owner;
	}

	/** -------------- Accessors -------------- */

	/**
	 * @return the universally unique identifier of this entity
	 */
	public String getUuid() {
		if (getContext() == null) {
			// transient, or no context registered for the session
			fetch(false);
			return uuid;
		}
		return transactionWrapped(new Callable<String>() {
			public String call() throws Exception {
				// read before a user is authenticated (password check)
				fetch(false);
				return uuid;
			}
		});
	}

	/**
	 * @return the User who owns this entity, or null if it has none
	 */
	public User getOwner() {
		return transactionWrapped(new Callable<User>() {
			public User call() throws Exception {
				ToOneRelationship r = getOwnerRelationship();
				if (r == null || !r.exists()) {
					return null;
				}
				return (User) r.get();
			}
		});
	}

	/**
	 * @return the DataContext registered for this entity's session
	 */
	public DataContext getContext() {
		Session s = getSession();
		if (s == null) {
			s = transientSession;
		}
		if (s == null) {
			return null;
		}
		return DataContext.getContextForSession(s);
	}

	/**
	 * @return a URI of the form solvelor:///uuid/#oid identifying this entity
	 */
	public URI getURI() {
		return transactionWrapped(new Callable<URI>() {
			public URI call() throws Exception {
				URI u;
				try {
					u = new URI("solvelor:///" + getUuid() + "/" + getOid().getStoreString());
				} catch (URISyntaxException e) {
					throw new SolvelorException("Unable to generate URI for instance.", e);
				}
				return u;
			}
		});
	}

	/**
	 * @return the URI of this entity as a String
	 */
	public String getURIString() {
		return getURI().toString();
	}

	/**
	 * Mark this entity as incomplete (it did not validate, but incomplete data is allowed).
	 */
	void setIncomplete(final boolean value) {
		transactionWrapped(new Runnable() {
			public void run() {
				markModified(false);
				incomplete = value;
			}
		});
	}

	/** -------------- Transactions -------------- */

	protected void transactionWrapped(Runnable block) {
		DataContext ctx = getContext();
		if (ctx == null) {
			// transient, with no context: there is no transaction to wrap
			block.run();
			return;
		}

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

	protected <T> T transactionWrapped(Callable<T> block) {
		DataContext ctx = getContext();
		if (ctx == null) {
			// transient, with no context: there is no transaction to wrap
			try {
				return block.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new SolvelorException("Operation failed: " + e.getMessage(), e);
			}
		}

		return inTransaction(ctx, block);
	}

	protected static <T> T transactionWrappedReturn(Session s, Callable<T> block) {
		return inTransaction(DataContext.getContextForSession(s), block);
	}

	private static <T> T inTransaction(DataContext ctx, Callable<T> block) {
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

	/** -------------- Reading and writing -------------- */

	/**
	 * Read this entity's state from the database.
	 * 
	 * @param checkAuthentication
	 *            if true, refuse to read when no user is authenticated
	 */
	public void fetch(boolean checkAuthentication) {
		if (checkAuthentication) {
			DataContext ctx = getContext();
			if (ctx != null && ctx.currentAuthenticatedUser() == null) {
				throw new SolvelorException("Unauthenticated users can't read from the database");
			}
		}
		super.fetch();
	}

	@Override
	public void fetch() {
		fetch(true);
	}

	/**
	 * Mark this entity as modified in the current transaction and register it for validation
	 * at commit.
	 * 
	 * @param checkPermission
	 *            if true, the authenticated user must be allowed to write this entity (entities
	 *            new in the current transaction are exempt)
	 */
	public void markModified(boolean checkPermission) {
		DataContext ctx = getContext();
		if (ctx == null) {
			super.markModified();
			return;
		}
		if (createdInTransaction && !ctx.getDirtyObjects().contains(this)) {
			// the transaction that created this entity has ended
			createdInTransaction = false;
		}
		if (checkPermission && !createdInTransaction && !canWrite()) {
			throw new SolvelorException("Write permission was not granted. By default, only the owner of an object can modify it");
		}
		super.markModified();
		ctx.markDirty(this);
	}

	@Override
	public void markModified() {
		markModified(true);
	}

	/** -------------- Validation and permissions -------------- */

	/**
	 * @return the result of validating this entity's fields
	 */
	public ValidationResult validate() {
		ValidationResult result = new ValidationResult(this);
		String id = getUuid();
		if (id == null || id.isEmpty()) {
			result.put("Uuid", id);
		}
		User o = getOwner();
		if (o == null) {
			result.put("Owner", null);
		} else if (!o.isValid()) {
			result.put("Owner", o, true);
		}
		return result;
	}

	/**
	 * @return true if the authenticated user may modify this entity, i.e. is its owner
	 */
	public boolean canWrite() {
		DataContext ctx = getContext();
		if (ctx == null) {
			return false;
		}
		return userCanWrite(ctx.currentAuthenticatedUser(), this);
	}

	/**
	 * @return true if the given user may modify the given entity, i.e. is its owner. Users are
	 *         matched by UUID: after an abort, or another session's commit, the session may hand
	 *         out a new instance of the owner.
	 */
	protected static boolean userCanWrite(User u, IEntityBase e) {
		User o = e == null ? null : e.getOwner();
		return u != null && o != null && o.getUuid().equals(u.getUuid());
	}

	/** -------------- Deletion -------------- */

	/**
	 * Delete this entity. By default, only the owner of an entity can delete it.
	 */
	@Override
	public void delete() {
		deleteObject();
	}

	protected void deleteObject() {
		deleteObject(true);
	}

	/**
	 * Delete this entity after removing every user's annotations, tags and properties of it.
	 * 
	 * @param throwException
	 *            if true, throw when the authenticated user may not delete this entity
	 */
	protected void deleteObject(final boolean throwException) {
		transactionWrapped(new Runnable() {
			public void run() {
				EntityBase base = EntityBase.this;
				if (base.canWrite()) {
					User initial_user = base.getContext().currentAuthenticatedUser();
					for (java.util.Iterator<User> userItr = base.getContext().getUsersIterator(); userItr.hasNext(); ) {
						User user = userItr.next();
						try {
							base.getContext().setAuthenticatedUser(user);
						}
						catch (UserAuthenticationException exception) {
							Solvelor.getLogger().error("Cannot connect to user database for User '" + user.getUserName() + "'");
							continue;
						}
						if (base instanceof AnnotatableEntityBase) {
							AnnotatableEntityBase annotatable = (AnnotatableEntityBase) base;
							for (IAnnotation annotation : annotatable.getMyAnnotationSet()) {
								Annotation implAnnotation = (Annotation) annotation;
								annotatable.removeAnnotation(implAnnotation);
							}

						}
						if (base instanceof TaggableEntityBase) {
							TaggableEntityBase taggable = (TaggableEntityBase) base;
							for (KeywordTag tag : taggable.getMyTagSet()) {
								taggable.removeTag(tag);
							}

						}
						Map properties_map = base.getContext().currentAuthenticatedUser().getPropertiesAssociationMap();
						if (properties_map.containsKey(base)) {
							ooMap map = (ooMap) properties_map.get(base);
							map.delete();
							properties_map.remove(base);
						}
						// a map may keep no reference to a deleted entity: its resources go too
						Set<Resource> resources = base.getContext().currentAuthenticatedUser().getResourcesAssociationMap().get(base);
						if (resources != null) {
							for (Resource r : new HashSet<Resource>(resources)) {
								base.removeResource(base.getContext().currentAuthenticatedUser(), r);
							}
						}
					}

					try {
						base.getContext().setAuthenticatedUser(initial_user);
					}
					catch (UserAuthenticationException uaException) {

					}
					EntityBase.super.delete();
				} else
				if (throwException) {
					throw new SolvelorException("Write permission was not granted. By default, only the owner of an object can delete it");
				}
			}
		});
	}

	/** -------------- Relationships and maps -------------- */

	@SuppressWarnings("rawtypes")
	protected Set setFromToManyRelationship(final ToManyRelationship r) {
		return transactionWrapped(new Callable<Set>() {
			public Set call() throws Exception {
				Set<Object> result = new HashSet<Object>();
				Iterator itr = r.iterator();
				while (itr.hasNext()) {
					result.add(itr.next());
				}
				return result;
			}
		});
	}

	@SuppressWarnings("rawtypes")
	protected Set setFromToManyRelationship(final ToManyRelationship r, final Class c) {
		return transactionWrapped(new Callable<Set>() {
			public Set call() throws Exception {
				Set<Object> result = new HashSet<Object>();
				Iterator itr = r.iterator();
				while (itr.hasNext()) {
					Object o = itr.next();
					if (c.isInstance(o)) {
						result.add(o);
					}
				}
				return result;
			}
		});
	}

	@SuppressWarnings("rawtypes")
	protected Set setFromToManyRelationship(final ToManyRelationship r, final String pql) {
		return transactionWrapped(new Callable<Set>() {
			public Set call() throws Exception {
				Set<Object> result = new HashSet<Object>();
				Iterator itr = r.scan(pql);
				while (itr.hasNext()) {
					result.add(itr.next());
				}
				return result;
			}
		});
	}

	/**
	 * @return a container for ooMaps, named name in this entity's container (created if needed)
	 */
	protected ooContObj getMapContainer(String name) {
		ooContObj c = getContainer();

		ooContObj mapContainer;
		try {
			mapContainer = (ooContObj) c.lookupObj(name);
		} catch (ObjyRuntimeException e) {
			mapContainer = new ooContObj();
			c.cluster(mapContainer);
			c.nameObj(mapContainer, name);
		}

		return mapContainer;
	}

	protected void writeProperty(String key, Object value, ToOneRelationship map) {

		// check if map is null, if so, create it
		ooMap props;
		if (!map.exists()) {
			props = new ooMap();
			getMapContainer(PROPERTIES_MAP_CONTAINER_NAME).cluster(props);
			map.form(props);
		} else {
			props = (ooMap) map.get();
		}
		putProperty(props, key, value);
	}

	/**
	 * Add or replace key in a property map, with the value stored as a MapValueBase.
	 */
	private static void putProperty(ooMap props, String key, Object value) {
		MapValueBase v = MapValueBase.mapValueForValue(value, props);
		if (v == null) {
			throw new PropertyConversionException();
		}

		if (!props.isMember(key)) {
			props.add(v, key);
		} else {
			props.replace(v, key);
		}
	}

	protected void writeProperties(Map<String, Object> properties, ToOneRelationship map) {
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			writeProperty(entry.getKey(), entry.getValue(), map);
		}
	}

	protected void removePropertyFromMapRelationship(String key, ToOneRelationship map) {
		if (!map.exists()) {
			return;
		}
		ooMap props = (ooMap) map.get();
		if (props.isMember(key)) {
			props.remove(key);
		}
	}

	protected Map<String, Object> mapFromooMap(ooMap map) {
		Map<String, Object> result = new Hashtable<>();

		Iterator mapItr = map.keys();
		while (mapItr.hasNext()) {
			String key = (String) (mapItr.next());
			MapValueBase v = (MapValueBase) (map.lookup(key));
			result.put(key, v.getObjectValue());
		}

		return Collections.unmodifiableMap(result);
	}

	/**
	 * Add an entity to a name map. The key must not be in use.
	 */
	protected void addObjectToMap(final ooMap map, final String key, final EntityBase value) {
		transactionWrapped(new Runnable() {
			public void run() {
				if (map.isMember(key)) {
					throw new SolvelorException("Unable to add object: an object named '" + key + "' already exists.");
				}
				map.add(value, key);
			}
		});
	}

	/**
	 * Add an entity to a name map (which may belong to another user's entity), replacing any
	 * entity already stored under the key.
	 */
	protected void addObjectToMapWithoutIntegrity(final ooMap map, final String key, final EntityBase value) {
		transactionWrapped(new Runnable() {
			public void run() {
				if (map.isMember(key)) {
					map.replace(value, key);
				} else {
					map.add(value, key);
				}
			}
		});
	}

	/** -------------- Per-user properties -------------- */

	/**
	 * Add a property of the authenticated user to this entity, replacing the user's value of the
	 * key if there is one.
	 * 
	 * @throws PropertyConversionException
	 *             if the value's type cannot be stored
	 */
	public void addProperty(final String key, final Object value) {
		try {
			transactionWrapped(new Runnable() {
				public void run() {
					Map<EntityBase, ooMap> propertiesMap = getContext().currentAuthenticatedUser().getPropertiesAssociationMap();
					ooMap props = propertiesMap.get(EntityBase.this);
					if (props == null) {
						props = new ooMap();
						((ooHashMapX) propertiesMap).cluster(props);
						propertiesMap.put(EntityBase.this, props);
					}
					putProperty(props, key, value);
				}
			});
		} catch (SolvelorException e) {
			if (e.getCause() instanceof PropertyConversionException) {
				throw (PropertyConversionException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * @return the authenticated user's value of the property key of this entity, or null
	 */
	public Object getProperty(String key) {
		return getMyProperties().get(key);
	}

	/**
	 * @return the authenticated user's properties of this entity
	 */
	public Map<String, Object> getMyProperties() {
		return transactionWrapped(new Callable<Map<String, Object>>() {
			public Map<String, Object> call() throws Exception {
				return propertiesOf(getContext().currentAuthenticatedUser());
			}
		});
	}

	/**
	 * @return the properties of this entity of every user who has any, by user name
	 */
	public Map<String, Map<String, Object>> getProperties() {
		return transactionWrapped(new Callable<Map<String, Map<String, Object>>>() {
			public Map<String, Map<String, Object>> call() throws Exception {
				Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
				java.util.Iterator<User> userItr = getContext().getUsersIterator();
				while (userItr.hasNext()) {
					User u = userItr.next();
					Map<String, Object> props = propertiesOf(u);
					if (!props.isEmpty()) {
						result.put(u.getUserName(), props);
					}
				}
				return Collections.unmodifiableMap(result);
			}
		});
	}

	private Map<String, Object> propertiesOf(User u) {
		ooMap props = u.getPropertiesAssociationMap().get(this);
		if (props == null) {
			return Collections.emptyMap();
		}
		return mapFromooMap(props);
	}

	/**
	 * Remove the authenticated user's property key from this entity.
	 */
	public void removeProperty(final String key) {
		transactionWrapped(new Runnable() {
			public void run() {
				ooMap props = getContext().currentAuthenticatedUser().getPropertiesAssociationMap().get(EntityBase.this);
				if (props != null) {
					props.remove(key);
				}
			}
		});
	}

	/** -------------- Resources -------------- */

	/**
	 * Add a resource of the authenticated user to this entity, with a name made of the entity's
	 * class and the resource's uuid.
	 * 
	 * @param uti
	 *            the Uniform Type Identifier of the data
	 * @param data
	 *            the contents of the resource
	 * @return the new resource
	 */
	public Resource addResource(String uti, byte[] data) {
		return addResource(uti, data, null);
	}

	/**
	 * Add a resource of the authenticated user to this entity.
	 * 
	 * @param uti
	 *            the Uniform Type Identifier of the data
	 * @param data
	 *            the contents of the resource
	 * @param name
	 *            the name of the resource
	 * @return the new resource
	 */
	public Resource addResource(final String uti, final byte[] data, final String name) {
		return transactionWrapped(new Callable<Resource>() {
			public Resource call() throws Exception {
				return Resource.insertResource(EntityBase.this, getContext().currentAuthenticatedUser(), uti, data, name);
			}
		});
	}

	/**
	 * Remove the authenticated user's resource with the given name from this entity, and delete it.
	 */
	public void removeResource(final String name) {
		transactionWrapped(new Runnable() {
			public void run() {
				User current = getContext().currentAuthenticatedUser();
				Resource r = resourceNamed(current, name);
				if (r != null) {
					removeResource(current, r);
				}
			}
		});
	}

	/**
	 * Unlink a resource from this entity in u's resources association map, dropping the entity's
	 * set when it empties, and delete the resource.
	 */
	private void removeResource(User u, Resource r) {
		Map<EntityBase, Set<Resource>> rsrcMap = u.getResourcesAssociationMap();
		Set<Resource> s = rsrcMap.get(this);
		s.remove(r);
		if (s.isEmpty()) {
			rsrcMap.remove(this);
			((ooTreeSetX) s).delete();
		}
		r.delete();
	}

	/**
	 * Link a new resource to this entity, in the resources association map of its owner.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void addResource(final Resource r) {
		transactionWrapped(new Runnable() {
			public void run() {
				User u = r.getOwner();
				if (u == null) {
					u = getContext().currentAuthenticatedUser();
				}
				Map rsrcMap = u.getResourcesAssociationMap();
				if (!rsrcMap.containsKey(EntityBase.this)) {
					ooTreeSetX rsrcSet = new ooTreeSetX();
					((ooHashMapX) rsrcMap).cluster(rsrcSet);

					rsrcMap.put(EntityBase.this, rsrcSet);
				}

				Set s = (Set) rsrcMap.get(EntityBase.this);
				if (!s.contains(r)) {
					s.add(r);
				}
			}
		});
	}

	/**
	 * @return the resource with the given name linked to this entity (the authenticated user's
	 *         first), or null
	 */
	public Resource getResource(final String name) {
		return transactionWrapped(new Callable<Resource>() {
			public Resource call() throws Exception {
				User current = getContext().currentAuthenticatedUser();
				Resource r = resourceNamed(current, name);
				if (r != null) {
					return r;
				}
				java.util.Iterator<User> userItr = getContext().getUsersIterator();
				while (userItr.hasNext()) {
					User u = userItr.next();
					if (u == current) {
						continue;
					}
					r = resourceNamed(u, name);
					if (r != null) {
						return r;
					}
				}
				return null;
			}
		});
	}

	private Resource resourceNamed(User u, String name) {
		Set<Resource> resources = u.getResourcesAssociationMap().get(this);
		if (resources != null) {
			for (Resource r : resources) {
				if (name != null && name.equals(r.getName())) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * @return the resources linked to this entity by all users
	 */
	public Iterable<Resource> getResourceIterable() {
		final Set<String> names = transactionWrapped(new Callable<Set<String>>() {
			public Set<String> call() throws Exception {
				Set<String> result = new TreeSet<String>();
				java.util.Iterator<User> userItr = getContext().getUsersIterator();
				while (userItr.hasNext()) {
					result.addAll(resourceNames(userItr.next()));
				}
				return result;
			}
		});

		return new Iterable<Resource>() {
			public java.util.Iterator<Resource> iterator() {
				return new NamedAssociationIterator<Resource>(names.iterator(), new NamedAssociationGetter<Resource>() {
					public Resource get(String key) {
						return EntityBase.this.getResource(key);
					}
				});
			}
		};
	}

	/**
	 * @return the resources linked to this entity by the authenticated user
	 */
	public Iterable<Resource> getMyResourceIterable() {
		final Set<String> names = transactionWrapped(new Callable<Set<String>>() {
			public Set<String> call() throws Exception {
				return resourceNames(getContext().currentAuthenticatedUser());
			}
		});

		return new Iterable<Resource>() {
			public java.util.Iterator<Resource> iterator() {
				return new NamedAssociationIterator<Resource>(names.iterator(), new NamedAssociationGetter<Resource>() {
					public Resource get(String key) {
						return EntityBase.this.getResource(key);
					}
				});
			}
		};
	}

	private Set<String> resourceNames(User u) {
		Set<String> result = new TreeSet<String>();
		Set<Resource> resources = u.getResourcesAssociationMap().get(this);
		if (resources != null) {
			for (Resource r : resources) {
				result.add(r.getName());
			}
		}
		return result;
	}

	/** -------------- Traversal and serialization -------------- */

	/**
	 * Push the entities linked to this one onto the visitor. The base links are the resources.
	 */
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
		if (followAllLinks) {
			for (Resource r : getResourceIterable()) {
				v.push(r);
			}
		}
	}

	/**
	 * @return a new serialized form of this entity, at getSerializedLocation()
	 */
	public SerializedObject tohdf5() {
		SerializedObject s = new SerializedObject(getSerializedLocation());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("uuid", getUuid());
		data.put("URI", getURIString());
		data.put("class", getClass().getName());
		User o = getOwner();
		if (o != null) {
			data.put("owner", o.getUserName());
		}
		s.addToObjectDataset(data);
		return s;
	}

	/**
	 * @return the path of this entity in a serialized file
	 */
	public String getSerializedLocation() {
		return "/" + getClass().getSimpleName() + "_" + getUuid();
	}

	@Override
	public String toString() {
		return "";
	}
}
