/*
 * Represents a login account stored as a named persistent object. It holds a user name, a salted
 * and iterated SHA-256 password hash, and a many-to-many link to groups. The constructor clusters
 * the object into a scope and names it by user name, which is how userWithName finds it later.
 * Each user has its own database keyed by its uuid, which getUserDB creates on first use. The
 * association maps and the tag and annotation containers all live in that database and are
 * likewise created the first time they are requested.
 */
package solvelor;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ManyToMany;
import com.dorvevik.db.app.ToManyRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooHashMapX;
import com.dorvevik.db.util.ooMap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class User extends TaggableEntityBase {

    private static final String UserAndGroupsDatabaseName = "OVDBUsersAndGroups";

    private static final String KEYWORDS_ASSOCIATION_NAME = "keywords";
    private static final String RESOURCES_ASSOCIATION_NAME = "resources";
    private static final String PROPERTIES_ASSOCIATION_NAME = "properties";
    private static final String DERIVED_RESPONSES_ASSOCIATION_NAME = "derivedResponses";
    private static final String ANALYSIS_RECORDS_ASSOCIATION_NAME = "analysisRecords";
    private static final String ANNOTATIONS_ASSOCIATION_NAME = "annotations";
    private static final String KEYWORDS_CONTAINER = "tags_container";
    private static final String ANNOTATIONS_CONTAINER = "annotations_container";

    /**
     * Returns null instead of throwing when the lookup raises ObjyRuntimeException, so callers
     * must treat null as "no such user".
     */
    static User userWithName(final ooDBObj scope, final String userName) {
        try {
            return (User) scope.lookupObj(userName);
        } catch (ObjyRuntimeException e) {
            return null;
        }
    }

    /**
     * Private constructor to satisfy Objectivity/DB requirements
     */
    private User() {
    }

    /**
     * Order matters: the object is clustered into the scope before fields are set. The password is
     * then hashed with the uuid as salt, and getPasswordHash throws SolvelorException if the uuid
     * is still null. The object is named last under userName so userWithName can look it up.
     */
    User(ooDBObj scope, String userName, String password) {
        scope.cluster(this);
        this.setUserName(userName);
        set_passwordHash(this.getPasswordHash(password));
        scope.nameObj(this, userName);
    }

    protected ToManyRelationship groups;

    /**
     * Describes the many-to-many link to solvelor.Group, whose inverse side is that class's users
     * field.
     */
    private static ManyToMany groups_Relationship() {
        return new ManyToMany("groups", "solvelor.Group", "users", (byte) 1, (byte) 2, false, false, (byte) 0);
    }

    /**
     * fetch loads the persistent state so the groups field is populated before it is returned.
     */
    private ToManyRelationship getGroups() {
        fetch();
        return groups;
    }

    private String userName;

    /**
     *
     * @return The username associate with this login
     */
    public String getUserName() {
        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch(false);
                return userName;
            }
        });
    }

    private void setUserName(String value) {
        markModified(false);
        userName = value;
    }

    /**
     * Only the hash is kept, never the plain password; it comes from getPasswordHash, so it
     * depends on both the password and this user's uuid.
     */
    private byte[] _passwordHash;

    /**
     *
     * @return Returns the SHA-256 hash of the password
     */
    byte[] get_passwordHash() {
        return transactionWrapped(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                fetch(false);
                return _passwordHash;
            }
        });
    }

    private void set_passwordHash(byte[] value) {
        final byte[] fValue = value;
        transactionWrapped(new Runnable() {
            public void run() {
                markModified(false);
                _passwordHash = fValue;
            }
        });
    }

    /**
     *
     * @return The database associated with this user
     */
    ooDBObj getUserDB() {
        return transactionWrapped(new Callable<ooDBObj>() {
            public ooDBObj call() throws Exception {
                // The per-user database is named by the uuid, and the first call that finds it
                // missing creates it.
                if (!getContext().getFD().hasDB(getUuid())) {
                    getContext().dbUtils().newDB(getUuid(), null);
                }
                try {
                    return getContext().getFD().lookupDB(getUuid());
                } catch (ObjyRuntimeException e) {
                    throw new SolvelorException("Unable to find user database.", e);
                }
            }
        });
    }

    /**
     * Hashes the candidate exactly as at construction, salting with the uuid and iterating, then
     * compares the bytes with the stored hash using MessageDigest.isEqual. A null hash, from a
     * missing algorithm or encoding, yields false.
     */
    boolean checkPassword(final String someHashedPassword) {
        return transactionWrapped(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] hashedPassword = getPasswordHash(someHashedPassword);
                if (hashedPassword == null) {
                    return false;
                }
                getPasswordDigest();
                return MessageDigest.isEqual(hashedPassword, get_passwordHash());
            }
        });
    }

    private byte[] getPasswordHash(String password) {
        if (getUuid() == null) {
            throw new SolvelorException("User's uuid is null!");
        }
        // Salt example: password "pw" for a user whose uuid is "abc" is hashed as the string
        // "pwabc".
        String saltedPassword = password + getUuid();
        return calculateSHA256Hash(saltedPassword);
    }

    // Iterated SHA-256; returns null if the digest or encoding is unavailable
    static byte[] calculateSHA256Hash(String saltedString) {
        try {
            MessageDigest digest = getPasswordDigest();
            // A MessageDigest resets after each digest call, so every round hashes only the
            // previous 32-byte result. That gives one hash of the UTF-8 string plus
            // PASSWORD_HASH_ITERATIONS further rounds, 1001 digests in total.
            byte[] result = digest.digest(saltedString.getBytes("UTF-8"));
            for (int i = 0; i < PASSWORD_HASH_ITERATIONS; i++) {
                result = digest.digest(result);
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * getInstance returns a new MessageDigest each time, so callers never share digest state.
     */
    static synchronized MessageDigest getPasswordDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256");
    }

    /**
     * Changing this count changes every computed hash, and hashes already stored would then fail
     * checkPassword.
     */
    private static final int PASSWORD_HASH_ITERATIONS = 1000;

    /**
     * Each failed check adds one entry, so an empty result means valid; the password check only
     * rejects a zero-length hash.
     */
    public ValidationResult validate() {
        ValidationResult result = new ValidationResult(this);
        if (getUuid() == null || getUuid().isEmpty()) {
            result.put("Uuid", getUuid());
        }
        if (getUserName() == null || getUserName().isEmpty()) {
            result.put("Username", getUserName());
        }
        if (get_passwordHash().length == 0) {
            result.put("Password", null);
        }
        return result;
    }

    public String toString() {
        return this.getUserName();
    }

    protected void setPassword(String someHashedPassword) {
        set_passwordHash(getPasswordHash(someHashedPassword));
    }

    @SuppressWarnings("unchecked")
    protected synchronized <K extends EntityBase, V extends EntityBase> Map<K, Set<V>> getAssociationMap(final String mapName) {
        return transactionWrapped(new Callable<Map<K, Set<V>>>() {
            public Map<K, Set<V>> call() throws Exception {
                ooDBObj db = getUserDB();
                if (!db.hasContainer(mapName)) {
                    ooContObj newMapContainer = new ooContObj();
                    db.addContainer(newMapContainer, mapName, 1, 0, 0);
                    ooHashMapX associationMap = new ooHashMapX();
                    newMapContainer.cluster(associationMap);
                    db.nameObj(associationMap, mapName);
                }
                return (Map) db.lookupObj(mapName);
            }
        });
    }

    @SuppressWarnings("unchecked")
    synchronized Map<EntityBase, ooMap> getPropertiesAssociationMap() {
        return transactionWrapped(new Callable<Map<EntityBase, ooMap>>() {
            public Map<EntityBase, ooMap> call() throws Exception {
                ooDBObj db = getUserDB();
                if (!db.hasContainer(PROPERTIES_ASSOCIATION_NAME)) {
                    ooContObj newMapContainer = new ooContObj();
                    db.addContainer(newMapContainer, PROPERTIES_ASSOCIATION_NAME, 1, 0, 0);
                    ooHashMapX propertiesMap = new ooHashMapX();
                    newMapContainer.cluster(propertiesMap);
                    db.nameObj(propertiesMap, PROPERTIES_ASSOCIATION_NAME);
                }
                return (Map) db.lookupObj(PROPERTIES_ASSOCIATION_NAME);
            }
        });
    }

    /**
     * Each typed getter from here on reads getAssociationMap under its own name; the casts are
     * unchecked, so only callers uphold the key and value types.
     */
    Map<TaggableEntityBase, Set<KeywordTag>> getKeywordsAssociationMap() {
        return this.getAssociationMap(KEYWORDS_ASSOCIATION_NAME);
    }

    Map<AnnotatableEntityBase, Set<Annotation>> getAnnotationsAssociationMap() {
        return this.getAssociationMap(ANNOTATIONS_ASSOCIATION_NAME);
    }

    Map<EntityBase, Set<Resource>> getResourcesAssociationMap() {
        return this.getAssociationMap(RESOURCES_ASSOCIATION_NAME);
    }

    Map<Epoch, Set<DerivedResponse>> getDerivedResponsesAssociationMap() {
        return this.getAssociationMap(DERIVED_RESPONSES_ASSOCIATION_NAME);
    }

    Map<Project, Set<AnalysisRecord>> getAnalysisRecordsAssociationMap() {
        return this.getAssociationMap(ANALYSIS_RECORDS_ASSOCIATION_NAME);
    }

    /**
     * Creates the container on the first call and returns it by name on every call; unlike the
     * association maps, no named object is placed inside it.
     */
    ooContObj getTagsContainer() {
        ooDBObj db = getUserDB();
        if (!db.hasContainer(KEYWORDS_CONTAINER)) {
            ooContObj newContainer = new ooContObj();
            db.addContainer(newContainer, KEYWORDS_CONTAINER, 1, 0, 0);
        }
        return db.lookupContainer(KEYWORDS_CONTAINER);
    }

    ooContObj getAnnotationsContainer() {
        ooDBObj db = getUserDB();
        if (!db.hasContainer(ANNOTATIONS_CONTAINER)) {
            ooContObj newContainer = new ooContObj();
            db.addContainer(newContainer, ANNOTATIONS_CONTAINER, 1, 0, 0);
        }
        return db.lookupContainer(ANNOTATIONS_CONTAINER);
    }
}
