/*
 * Keeps the per-session bookkeeping that ties native connection ids to Java-side persistors and to
 * the user objects they stand for, and tracks what the current transaction has created, moved or
 * dirtied. Lookups go through the provide methods: they return a cached persistor when one exists,
 * or ask the session's native connection for the type and build and register the matching
 * persistor. Factories register new persistors as new, dirty and cached at once. The flush methods
 * write the dirty set. Then commit_cleanup, checkpoint_cleanup or abort_cleanup empty the
 * per-transaction tables, and abort also undoes moves and discards objects created in the
 * transaction. After terminate, most tables are set to null, so the instance must not be used
 * again.
 */
package com.dorvevik.pm;

import com.dorvevik.as.AccessDeletedAttribute;
import com.dorvevik.as.AccessDenied;
import com.dorvevik.as.AddAssocError;
import com.dorvevik.as.AddProposedBaseClassError;
import com.dorvevik.as.AddProposedPropertyErrorHi;
import com.dorvevik.as.AddProposedPropertyErrorLo;
import com.dorvevik.as.AlreadyProposedInClass;
import com.dorvevik.as.ArrayBoundsError;
import com.dorvevik.as.AssignToMO;
import com.dorvevik.as.AssignToNullMO;
import com.dorvevik.as.AttributeOutOfRange;
import com.dorvevik.as.AttributeTypeError;
import com.dorvevik.as.BadProposedVArrayElementType;
import com.dorvevik.as.BadVArrayType;
import com.dorvevik.as.BasicModifyError;
import com.dorvevik.as.CantAddModule;
import com.dorvevik.as.CantFindModule;
import com.dorvevik.as.CantFindRelInverse;
import com.dorvevik.as.CantOpenModule;
import com.dorvevik.as.ConstructNumericValueError;
import com.dorvevik.as.ConvertDeepPositionToInt;
import com.dorvevik.as.DefaultValueForUnevolvedClass;
import com.dorvevik.as.DelAssocError;
import com.dorvevik.as.DeletedClassObjectDependency;
import com.dorvevik.as.DynRelAccessError;
import com.dorvevik.as.EvolutionError;
import com.dorvevik.as.FailedToCreatePersistentObject;
import com.dorvevik.as.FailedToFindClassByNameError;
import com.dorvevik.as.FailedToFindClassByNumberError;
import com.dorvevik.as.FailedToFindMemberByNameError;
import com.dorvevik.as.FailedToOpenObject;
import com.dorvevik.as.FailedToReopenFD;
import com.dorvevik.as.FailedToRestartTransaction;
import com.dorvevik.as.GetAssocError;
import com.dorvevik.as.IllegalCategoryOfClassObject;
import com.dorvevik.as.IllegalNumericCompare;
import com.dorvevik.as.IllegalNumericConvert;
import com.dorvevik.as.InactiveTransactionOpen;
import com.dorvevik.as.InheritsFromSelfError;
import com.dorvevik.as.InitItrError;
import com.dorvevik.as.InvalidHandle;
import com.dorvevik.as.InvalidShape;
import com.dorvevik.as.LostNameOfEvolvedClass;
import com.dorvevik.as.ModuleInitError;
import com.dorvevik.as.NameAlreadyInModule;
import com.dorvevik.as.NameAlreadyProposedInModule;
import com.dorvevik.as.NameNotInModule;
import com.dorvevik.as.NonHandleClassObject;
import com.dorvevik.as.NonPersistentClassObject;
import com.dorvevik.as.NotOptimizedStringType;
import com.dorvevik.as.ProposeBadRel;
import com.dorvevik.as.ProposeDynShortRel;
import com.dorvevik.as.ProposeEvolAndVers;
import com.dorvevik.as.ProposeEvolutionOfInternal;
import com.dorvevik.as.ProposeVArrayPersistentError;
import com.dorvevik.as.ProposedBasicAttributeTypeError;
import com.dorvevik.as.SetAssocError;
import com.dorvevik.as.StringBoundsError;
import com.dorvevik.as.SubAssocError;
import com.dorvevik.as.UnnamedObjectError;
import com.dorvevik.as.VArrayBoundsError;
import com.dorvevik.as.WrongCategoryOfNewObject;
import com.dorvevik.as.WrongStringType;
import com.dorvevik.as.app.Basic_Type;
import com.dorvevik.as.app.Bidirectional_Relationship_Type;
import com.dorvevik.as.app.Class_Object;
import com.dorvevik.as.app.Namespace;
import com.dorvevik.as.app.Optimized_String_Value;
import com.dorvevik.as.app.Proposed_Base_Class;
import com.dorvevik.as.app.Proposed_Basic_Attribute;
import com.dorvevik.as.app.Proposed_Class;
import com.dorvevik.as.app.Proposed_Embedded_Class_Attribute;
import com.dorvevik.as.app.Proposed_Ref_Attribute;
import com.dorvevik.as.app.Proposed_Relationship;
import com.dorvevik.as.app.Proposed_VArray_Attribute;
import com.dorvevik.as.app.STL_Iterator;
import com.dorvevik.as.app.Unidirectional_Relationship_Type;
import com.dorvevik.as.app.VArray_Basic_Type;
import com.dorvevik.as.app.VArray_Embedded_Class_Type;
import com.dorvevik.as.app.VArray_Ref_Type;
import com.dorvevik.as.app.asIterator;
import com.dorvevik.as.app.attribute_plus_inherited_Iterator;
import com.dorvevik.as.app.base_class_plus_inherited_Iterator;
import com.dorvevik.as.app.d_Attribute;
import com.dorvevik.as.app.d_Class;
import com.dorvevik.as.app.d_Inheritance;
import com.dorvevik.as.app.d_Meta_Object;
import com.dorvevik.as.app.d_Module;
import com.dorvevik.as.app.d_Ref_Type;
import com.dorvevik.as.app.d_Relationship;
import com.dorvevik.as.app.meta_object_Iterator;
import com.dorvevik.as.app.type_Iterator;
import com.dorvevik.as.asException;
import com.dorvevik.db.JavaClassNotFoundException;
import com.dorvevik.db.NonPersistentClassException;
import com.dorvevik.db.ObjectIsDeadException;
import com.dorvevik.db.ObjectNotFoundException;
import com.dorvevik.db.ObjectNotPersistentException;
import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.SessionData;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.iapp.PToManyRelationshipManager;
import com.dorvevik.db.iapp.PToOneRelationshipManager;
import com.dorvevik.db.iapp.Persistent;
import com.dorvevik.db.iapp.PooObj;
import com.dorvevik.db.ooSessionDataNotFound;
import com.dorvevik.pm.asapp.Basic_Type_persistor;
import com.dorvevik.pm.asapp.Bidirectional_Relationship_Type_persistor;
import com.dorvevik.pm.asapp.Class_Object_persistor;
import com.dorvevik.pm.asapp.Namespace_persistor;
import com.dorvevik.pm.asapp.Optimized_String_Value_persistor;
import com.dorvevik.pm.asapp.Proposed_Base_Class_persistor;
import com.dorvevik.pm.asapp.Proposed_Basic_Attribute_persistor;
import com.dorvevik.pm.asapp.Proposed_Class_persistor;
import com.dorvevik.pm.asapp.Proposed_Embedded_Class_Attribute_persistor;
import com.dorvevik.pm.asapp.Proposed_Ref_Attribute_persistor;
import com.dorvevik.pm.asapp.Proposed_Relationship_persistor;
import com.dorvevik.pm.asapp.Proposed_VArray_Attribute_persistor;
import com.dorvevik.pm.asapp.Relationship_Object_persistor;
import com.dorvevik.pm.asapp.STL_Iterator_persistor;
import com.dorvevik.pm.asapp.String_Value_persistor;
import com.dorvevik.pm.asapp.Unidirectional_Relationship_Type_persistor;
import com.dorvevik.pm.asapp.VArray_Basic_Type_persistor;
import com.dorvevik.pm.asapp.VArray_Embedded_Class_Type_persistor;
import com.dorvevik.pm.asapp.VArray_Object_persistor;
import com.dorvevik.pm.asapp.VArray_Ref_Type_persistor;
import com.dorvevik.pm.asapp.asIterator_persistor;
import com.dorvevik.pm.asapp.attribute_plus_inherited_Iterator_persistor;
import com.dorvevik.pm.asapp.base_class_plus_inherited_Iterator_persistor;
import com.dorvevik.pm.asapp.d_Attribute_persistor;
import com.dorvevik.pm.asapp.d_Class_persistor;
import com.dorvevik.pm.asapp.d_Inheritance_persistor;
import com.dorvevik.pm.asapp.d_Meta_Object_persistor;
import com.dorvevik.pm.asapp.d_Module_persistor;
import com.dorvevik.pm.asapp.d_Ref_Type_persistor;
import com.dorvevik.pm.asapp.d_Relationship_persistor;
import com.dorvevik.pm.asapp.meta_object_Iterator_persistor;
import com.dorvevik.pm.asapp.type_Iterator_persistor;
import com.dorvevik.pm.asexcep.AccessDeletedAttribute_persistor;
import com.dorvevik.pm.asexcep.AccessDenied_persistor;
import com.dorvevik.pm.asexcep.AddAssocError_persistor;
import com.dorvevik.pm.asexcep.AddProposedBaseClassError_persistor;
import com.dorvevik.pm.asexcep.AddProposedPropertyErrorHi_persistor;
import com.dorvevik.pm.asexcep.AddProposedPropertyErrorLo_persistor;
import com.dorvevik.pm.asexcep.AlreadyProposedInClass_persistor;
import com.dorvevik.pm.asexcep.ArrayBoundsError_persistor;
import com.dorvevik.pm.asexcep.AssignToMO_persistor;
import com.dorvevik.pm.asexcep.AssignToNullMO_persistor;
import com.dorvevik.pm.asexcep.AttributeOutOfRange_persistor;
import com.dorvevik.pm.asexcep.AttributeTypeError_persistor;
import com.dorvevik.pm.asexcep.BadProposedVArrayElementType_persistor;
import com.dorvevik.pm.asexcep.BadVArrayType_persistor;
import com.dorvevik.pm.asexcep.BasicModifyError_persistor;
import com.dorvevik.pm.asexcep.CantAddModule_persistor;
import com.dorvevik.pm.asexcep.CantFindModule_persistor;
import com.dorvevik.pm.asexcep.CantFindRelInverse_persistor;
import com.dorvevik.pm.asexcep.CantOpenModule_persistor;
import com.dorvevik.pm.asexcep.ConstructNumericValueError_persistor;
import com.dorvevik.pm.asexcep.ConvertDeepPositionToInt_persistor;
import com.dorvevik.pm.asexcep.DefaultValueForUnevolvedClass_persistor;
import com.dorvevik.pm.asexcep.DelAssocError_persistor;
import com.dorvevik.pm.asexcep.DeletedClassObjectDependency_persistor;
import com.dorvevik.pm.asexcep.DynRelAccessError_persistor;
import com.dorvevik.pm.asexcep.EvolutionError_persistor;
import com.dorvevik.pm.asexcep.FailedToCreatePersistentObject_persistor;
import com.dorvevik.pm.asexcep.FailedToFindClassByNameError_persistor;
import com.dorvevik.pm.asexcep.FailedToFindClassByNumberError_persistor;
import com.dorvevik.pm.asexcep.FailedToFindMemberByNameError_persistor;
import com.dorvevik.pm.asexcep.FailedToOpenObject_persistor;
import com.dorvevik.pm.asexcep.FailedToReopenFD_persistor;
import com.dorvevik.pm.asexcep.FailedToRestartTransaction_persistor;
import com.dorvevik.pm.asexcep.GetAssocError_persistor;
import com.dorvevik.pm.asexcep.IllegalCategoryOfClassObject_persistor;
import com.dorvevik.pm.asexcep.IllegalNumericCompare_persistor;
import com.dorvevik.pm.asexcep.IllegalNumericConvert_persistor;
import com.dorvevik.pm.asexcep.InactiveTransactionOpen_persistor;
import com.dorvevik.pm.asexcep.InheritsFromSelfError_persistor;
import com.dorvevik.pm.asexcep.InitItrError_persistor;
import com.dorvevik.pm.asexcep.InvalidHandle_persistor;
import com.dorvevik.pm.asexcep.InvalidShape_persistor;
import com.dorvevik.pm.asexcep.LostNameOfEvolvedClass_persistor;
import com.dorvevik.pm.asexcep.ModuleInitError_persistor;
import com.dorvevik.pm.asexcep.NameAlreadyInModule_persistor;
import com.dorvevik.pm.asexcep.NameAlreadyProposedInModule_persistor;
import com.dorvevik.pm.asexcep.NameNotInModule_persistor;
import com.dorvevik.pm.asexcep.NonHandleClassObject_persistor;
import com.dorvevik.pm.asexcep.NonPersistentClassObject_persistor;
import com.dorvevik.pm.asexcep.NotOptimizedStringType_persistor;
import com.dorvevik.pm.asexcep.ProposeBadRel_persistor;
import com.dorvevik.pm.asexcep.ProposeDynShortRel_persistor;
import com.dorvevik.pm.asexcep.ProposeEvolAndVers_persistor;
import com.dorvevik.pm.asexcep.ProposeEvolutionOfInternal_persistor;
import com.dorvevik.pm.asexcep.ProposeVArrayPersistentError_persistor;
import com.dorvevik.pm.asexcep.ProposedBasicAttributeTypeError_persistor;
import com.dorvevik.pm.asexcep.SetAssocError_persistor;
import com.dorvevik.pm.asexcep.StringBoundsError_persistor;
import com.dorvevik.pm.asexcep.SubAssocError_persistor;
import com.dorvevik.pm.asexcep.UnnamedObjectError_persistor;
import com.dorvevik.pm.asexcep.VArrayBoundsError_persistor;
import com.dorvevik.pm.asexcep.WrongCategoryOfNewObject_persistor;
import com.dorvevik.pm.asexcep.WrongStringType_persistor;
import com.dorvevik.pm.asexcep.asException_persistor;
import com.dorvevik.pm.sm.PersistentClassInfo;
import com.dorvevik.pm.util.DirtyList;
import com.dorvevik.pm.util.IdentitySet;
import com.dorvevik.pm.util.LinkedHashedEntry;
import com.dorvevik.pm.util.LongKeyHashtable;
import com.dorvevik.pm.util.MemoryCheckHashtable;
import com.dorvevik.pm.util.Stack;
import com.dorvevik.pm.util.WeakHashtable;
import com.dorvevik.pm.util.WeakIdentitySet;
import com.dorvevik.pm.util.WeakKeyIdentityLongPrimitiveValueHashtable;
import com.dorvevik.pm.util.WeakLongHashtable;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * This class contains a set of hash tables that maintain current active
 * mappings of db, ap, and object connectionIds to their Persistors; and
 * a set of lists that maintain objects that are new, moved, or dirty.
 */
class ObjectManager
{

    /**
     * Owning session. It supplies the native connection used by every lookup, settings such as the
     * auto-flush threshold and the post-commit cache options, and the session argument passed to
     * each persistor built here.
     */
    private SessionPersistor session;

    /**
     * Filled by register(ooDBObjPersistor) from provideDB(long) and every newDB overload.
     * provideDB(long) reads it first, so one connection id keeps yielding the same persistor while
     * the entry survives. deleteDB removes entries and terminate walks it.
     */
    private WeakLongHashtable dbs = new WeakLongHashtable(11);  // Hashtable<connectionId, ooDBObjPersistor>

    /**
     * Same role as dbs for AP persistors: provideAP(long) reads it, newAP and provideAP register
     * into it, and deleteAP and terminate remove or deaden its entries.
     */
    private WeakLongHashtable aps = new WeakLongHashtable(11);  // Hashtable<connectionId, ooAPObjPersistor>

    /**
     * Only the newDB overloads add to it. abort_cleanup makes each entry dead, commit_cleanup and
     * checkpoint_cleanup clear it, and deleteDB drops a single entry.
     */
    private WeakIdentitySet newDBs = new WeakIdentitySet(11); // Set<ooDBObjPersistor>, weak

    /**
     * Only the newAP overloads add to it. abort_cleanup makes each entry dead, the commit and
     * checkpoint cleanups clear it, and deleteAP drops a single entry.
     */
    private WeakIdentitySet newAPs = new WeakIdentitySet(11); // Set<ooAPObjPersistor>, weak

    /**
     * Filled by addNewObject(ooObjPersistor), so it holds every persistor created for a new object
     * or container in this transaction. isNewObject reads it. On abort its entries are removed
     * from the caches and made transient rather than dead.
     */
    private WeakIdentitySet newObjects = new WeakIdentitySet(11); // Set<ooObjPersistor>, weak

    /**
     * Filled only by addNewCopyObject. Unlike newObjects, its entries are made dead on abort, and
     * removeObject drops them while removeContainer does not.
     */
    private WeakIdentitySet newCopyObjects = new WeakIdentitySet(11); // Set<ooObjPersistor>, weak

    /**
     * Each key is the persistor now in use after a move and each value is the persistor it
     * replaced. addMovedObject collapses chains of moves, so the value is always the first
     * persistor in the chain, which abort_cleanup restores with moveObjectBack.
     */
    private WeakHashtable movedObjects = new WeakHashtable(11); // Hashtable<ooObjPersistor newPersistor, ooObjPersistor oldPersistor>, weak

    /**
     * Main persistor cache, keyed by connection id. provideObjOrCont and its variants read it.
     * register and addNewObject overwrite entries. Every cleanup, deaden and debug routine walks
     * it through elements(), and several loops end when nextElement() returns null.
     */
    private WeakLongHashtable objsAndConts = new MemoryCheckHashtable(11); // Hashtable<connectionId, ooObjPersistor or ooContObjPersistor>, weak

    /**
     * Typed as DirtyList so that flush, flushDB and flushContainer can swap in a Stack while they
     * drain it. At all other times it holds an IdentitySet, which is why addToDirtyList and
     * updateMovedObjectLists test instanceof before casting to it.
     */
    private DirtyList dirtyObjsAndConts = new IdentitySet(11); // set of dirty ooObjPersistor and ooContObjPersistor

    /**
     * Unlike most tables it is not weak, and it is not cleared by commit, abort or terminate.
     * Entries leave only through dropCachedRelManagers. Every access synchronizes on the table
     * itself.
     */
    private LongKeyHashtable cachedRelManagers = new LongKeyHashtable(11); // Hashtable<connectionId, relationship manager>

    /**
     * Kept in step with objToConnectionId. internObject, both provideArrayObject overloads,
     * provideConnectionIdForObject and p_moveRef write both maps together, and deleteReference and
     * dropCachedReference remove from both.
     */
    private WeakLongHashtable connectionIdToObj = new WeakLongHashtable(11); // Hashtable<connectionId, Object>, weak on value

    /**
     * get() yields Long.MIN_VALUE for an object with no mapping, and callers test for that value
     * rather than for null. Lookup is by identity, so two equal but distinct objects get separate
     * entries.
     */
    private WeakKeyIdentityLongPrimitiveValueHashtable objToConnectionId = new WeakKeyIdentityLongPrimitiveValueHashtable(11); // Hashtable, using IdentityHashCode, weak on key

    /**
     * Maps an external object moved in this transaction to a MovedIds that keeps its original
     * connection id and its latest id. abort_cleanup uses it to rebind objects to their first id,
     * and commit and checkpoint clear it.
     */
    private Hashtable movedRefs = new Hashtable(11);  // Hashtable<Object, MovedIds>

    /**
     * One cache shared by meta objects, schema iterators, exceptions, string values and
     * inheritance records, all keyed by id. Some provide methods create on a miss and others only
     * read, so an id cached as one kind and read as another throws ClassCastException.
     */
    private WeakLongHashtable metaObjects = new WeakLongHashtable(11);  // Hashtable<connectionId, meta object persistor>, weak on value

    /**
     * Receives persistors through addToDeactivateList. updateMovedObjectLists, removeContainer and
     * abort_cleanup keep it consistent when persistors are moved or removed, and commit and abort
     * clear it.
     */
    private IdentitySet deactivateList = new IdentitySet(11); // Set<ooObjPersistor>

    /**
     * Named session data set through setSessionData. getSessionData throws rather than returning
     * null for an unknown name, and being a Hashtable it rejects null keys and values.
     */
    private Hashtable<String, SessionData> sessionData = new Hashtable(11);
    
    /**
     * Each value is the head of a singly linked TransientRelationship chain. Different owner and
     * partner pairs whose hash-code product is equal share one chain.
     */
    private WeakLongHashtable transientRelationships = new WeakLongHashtable(11); // hash table keyed on combined hash codes of the related objects
    
    /**
     * Records containers already processed by containerRefetch so that a second request for the
     * same container returns at once. Commit and abort clear it, which re-enables refetching in
     * the next transaction.
     */
    private WeakIdentitySet containersFetched = new WeakIdentitySet(11); // containers whose objects have already been refetched
    
    /**
     * FIFO of class-object persistors added through addToAsjPool. Commit, abort and terminate
     * drain it, deactivating each entry on the way out.
     */
    private Queue<Class_Object_persistor> classObjectPool = new LinkedList<Class_Object_persistor>();
    
    /**
     * Capacity checked by addToAsjPool. setClassObjectPoolSize accepts only positive values.
     */
    private int classObjectPoolSize = 1000;

    /**
     * Constructor
     **/
    ObjectManager(SessionPersistor sessionPersistor)
    {
        // Only the session is stored here. Every table is built by its field initializer, so the
        // manager is ready as soon as it is constructed.
        session = sessionPersistor;
    }

    // object factories

    ooObjPersistor
    provideNewObjPersistor(Object target, ooObjPersistor near, int category, int hints)
    {
        // createCorrectInstance picks a collection-specific persistor from the target class's
        // shape number, and addNewObject then marks it new and dirty, caches it and flags it for
        // deactivation.
        return addNewObject(createCorrectInstance(target, near, category, hints));
    }
 
    /**
     * Places the container in the same database as near, names its type after the target's Java
     * class, and uses an empty name with the sizes 10, 5 and 10, the same sizes provideContainer
     * passes when it creates a container.
     */
    ooContObjPersistor
    provideNewContPersistor(Object target, ooContObjPersistor near)
    {
        return provideNewContPersistor(near.db(), target, target.getClass().getName(), "", 10, 5, 10);
    }


    ooContObjPersistor
    provideNewContPersistor(ooDBObjPersistor db, Object target, String typeName, String name,
                          long pagePool, long initialSize, long releaseSize)
    {
        // The container persistor is registered through the shared addNewObject path, so it enters
        // newObjects, the dirty set and objsAndConts exactly like an ordinary new object.
        ooContObjPersistor contObj = new ooContObjPersistor(db, target, typeName, name,
                                                        pagePool, initialSize, releaseSize);
        return (ooContObjPersistor)addNewObject(contObj);
    }
    
    ooContObjPersistor
    provideNewContPersistor(ooDBObjPersistor db, Object target, String typeName, String name,
                          long pagePool, long initialSize, int releaseSize,
                          boolean indexImmediateAccess_, String userName_, String passWord_, int plCreateMode_)
    {
        // Variant that also forwards the index, credential and create-mode options unchanged to
        // the container persistor's constructor before registering it as new.
        ooContObjPersistor contObj = new ooContObjPersistor(db, target, typeName, name,
                                                        pagePool, initialSize, releaseSize,
                                                        indexImmediateAccess_, userName_, passWord_, plCreateMode_);
        return (ooContObjPersistor)addNewObject(contObj);
    }

    ooContObjPersistor
    provideCont(ooDBObjPersistor db, String contName, int mode)
    {
        // A result of -1 means no id was produced. hasContainer then separates a container that
        // exists but cannot be opened in this mode (ObjyRuntimeException) from one that does not
        // exist (ObjectNotFoundException).
        long connectionId = connection().ooDBObj_connectionIdForContainer(db.connectionId(), contName, mode);
        if (connectionId == -1L) {
            if (connection().ooDBObj_hasContainer(db.connectionId(), contName))
                throw new ObjyRuntimeException("container " + contName + " is not accessible");
            else
                throw new ObjectNotFoundException("container: " + contName + " does not exist");
        }
        // provideCont may return a persistor already cached for this id, so setDB is applied after
        // the lookup and the caller's database persistor is attached in both the cached and the
        // new case.
        ooContObjPersistor cont = provideCont(connectionId);
        cont.setDB(db);
        return cont;

    }

    ooContObjPersistor
    provideCont(ooDBObjPersistor db, int contNumber, int mode)
    {
        // Same flow as the name-based overload, with the container identified by its number inside
        // the database, including the same two exceptions for a -1 result.
        long connectionId = connection().ooDBObj_connectionIdForContainer(db.connectionId(), contNumber, mode);
        if (connectionId == -1L) {
            if (connection().ooDBObj_hasContainer(db.connectionId(), contNumber))
                throw new ObjyRuntimeException("container " + contNumber + " is not accessible");
            else
                throw new ObjectNotFoundException("container: " + contNumber + " does not exist");
        }
        ooContObjPersistor cont = provideCont(connectionId);
        cont.setDB(db);
        return cont;
    }

    ooContObjPersistor
    provideContainer(ooDBObjPersistor db, String typeName, String contName, int flags)
    {
        // flags is passed as the open mode only when the container already exists. When it does
        // not, a new container persistor with no target and the default sizes 10, 5 and 10 is
        // created instead.
        if(connection().ooDBObj_hasContainer(db.connectionId(), contName))
            return (provideCont(db, contName, flags));
        else
        {
            return newContPersistor(db, typeName, contName, 10, 5, 10);
        }
    }

    ooContObjPersistor
    newContPersistor(ooDBObjPersistor db, String typeName, String name,
                     long pagePool, long initialSize, long releaseSize)
    {
        // The target is null because the persistor is created from a type name rather than from a
        // Java object. registerNewContainer only runs addNewObject and hands the same instance
        // back.
        ooContObjPersistor contObj = new ooContObjPersistor(db, null, typeName, name,
                                                            pagePool, initialSize, releaseSize);
        return registerNewContainer(contObj);
    }

    // ExternalValue

    Object
    internObject(Object newObject, long connId)
    {
        // Uses equals rather than identity. If the cached object for connId is equal to newObject,
        // the cached instance is returned and the maps are untouched, so callers share one
        // instance per id. newObject must be non-null because equals is called on it.
        Object oldObject = connectionIdToObj.get(connId);
        if (newObject.equals(oldObject))
        {
            return oldObject;
        }

        // Removes the old object's reverse mapping before connId is rebound, so the replaced
        // object no longer resolves to this id. A null old object is ignored by
        // dropCachedReference.
        dropCachedReference(oldObject);

        connectionIdToObj.put(connId, newObject);
        objToConnectionId.put(newObject, connId);

        return newObject;
    }

    /**
     * Either create a new array instance or find and return one from the cache.
     */
    Object provideArrayObject(long connId, Class objectType, int length)
    {
        // A cache hit is returned as is, whatever length the caller asks for. Only a miss
        // allocates an array and records it in both maps.
        Object object = connectionIdToObj.get(connId);
        if (object == null)
        {
            try
            {
                // A null element type or a negative length makes newInstance throw. Both
                // exceptions are caught, nothing is cached, and the method returns null.
                object = java.lang.reflect.Array.newInstance(objectType, length);
                connectionIdToObj.put(connId, object);
                objToConnectionId.put(object, connId);
            } catch (NullPointerException e1)
            {}
            catch (NegativeArraySizeException e2){}
        }
        return object;
    }
    
    /**
     * Either create a new array instance or find and return one from the cache.
     * A negative first dimension count means the sub-arrays have differing lengths.
     */
    Object provideArrayObject(long connId, Class objectType, int[] dims)
    {
        // A positive dims[0] builds a rectangular array with every entry in dims taken as a
        // dimension length. A negative dims[0] selects the ragged layout traced in
        // instantiateArray.
        Object object = connectionIdToObj.get(connId);
        if (object == null)
        {
            try
            {
                if ( dims[0] > 0 )
                {
                    object = java.lang.reflect.Array.newInstance(objectType, dims);
                }
                else
                {
                    // The caller's array is changed in place. In the ragged layout the magnitude
                    // of dims[0] is the number of dimensions and dims[1] is the outer length.
                    dims[0] = -dims[0];
                    String className = getClassName( objectType );
                    // The outer array comes from the native side, built from the element-type
                    // descriptor given by getClassName, the dimension count and the outer length.
                    // instantiateArray then fills in every sub-array.
                    object = connection().ooObj_buildArray(className, dims[0], dims[1] );// subarray construction as object array
                    instantiateArray( objectType, dims, object, 0, 0 );//  last 2 parameters are the level and the position (offset in the subdimension sizes array)
                }
                connectionIdToObj.put(connId, object);
                objToConnectionId.put(object, connId);
            } catch (NullPointerException e1)
            {}
            catch (NegativeArraySizeException e2){}
        }
        return object;
    }
    
    /**
     * recursively verify that a Java array is rectangular (e.g. all sub-arrays along
     * every dimension are equal in length.
     * @param array - object to test
     * @param count - number of dimensions to test (e.g. 2 or greater)
     * @param level - index of dimension currently being considered (0 <= level)
     * @return true if array is rectangular, false otherwise.
     */
    boolean isArrayRectangular( Object array, int count, int level )
    {
        // Each call compares the length of every element at this level with that of element 0,
        // then recurses into each element while level is below count-1. For {{1,2},{3}} the
        // lengths 2 and 1 differ, so the result is false.
        int length = java.lang.reflect.Array.getLength(array);
        //  verify that all first level sub-arrays have the same length
        int subLength = java.lang.reflect.Array.getLength(java.lang.reflect.Array.get(array,0));
        for ( int i=1; i < length; i++ )
        {
            if ( java.lang.reflect.Array.getLength(java.lang.reflect.Array.get(array,i)) != subLength )
                return false;
        }

        //  then recursively validate each one of the first level sub-arrays

        if ( level < count-1 )
        {
            for ( int i=0; i < length; i++ )
            {
                if ( ! isArrayRectangular( java.lang.reflect.Array.get(array,i), count, level+1 ) )
                    return false;
            }
        }
        
        return true;
    }

    // build the array type name using the language specific prefixes
    String getClassName( Class objectType )
    {
        // A primitive maps to its one-letter descriptor and a reference type is wrapped as L...;
        // around Class.getName(). For example, Integer.TYPE gives "I" and String.class gives
        // "Ljava.lang.String;".
        String className = objectType.getName();
        if ( objectType.isPrimitive() )
        {
            if ( objectType.equals(Boolean.TYPE) ) className = "Z"; // bool
            if ( objectType.equals(Byte.TYPE) )    className = "B"; // byte
            if ( objectType.equals(Character.TYPE))className = "C"; // char
            if ( objectType.equals(Short.TYPE) )   className = "S"; // short
            if ( objectType.equals(Integer.TYPE) ) className = "I"; // int
            if ( objectType.equals(Long.TYPE) )    className = "J"; // long
            if ( objectType.equals(Float.TYPE) )   className = "F"; // float
            if ( objectType.equals(Double.TYPE) )  className = "D"; // double
        }
        else
        {
            className = "L" + className + ";";
        }
        return className;
    }
    
    /**
     * Fills a ragged array depth-first. dims lists each sub-array's length in pre-order after
     * dims[1], and the return value is the index of the last entry consumed. Two dimensions with
     * outer length 2 and sub-lengths 3 and 5 use dims = {2, 2, 3, 5}: i=0 reads dims[2]=3 and i=1
     * reads dims[3]=5.
     */
    int instantiateArray( Class objectType, int[] dims, Object object, int level, int indexPosition )
    {
        int count = dims[0];
        int length = java.lang.reflect.Array.getLength(object);
        if ( level < count-1 )
        {
            for ( int i = 0; i < length; i++ )
            {
                String className = getClassName( objectType );
                Object subObject;
                // At the second-to-last level the children are plain arrays of the element type.
                // Higher levels get nested arrays built natively with count-level-1 remaining
                // dimensions and the length read from dims.
                if ( level == count-2 )
                {
                    // last level: array of the element type
                    subObject = java.lang.reflect.Array.newInstance(objectType, dims[1+(indexPosition+level+1) ] );
                }
                else
                {
                    subObject = connection().ooObj_buildArray( className, count - level -1, dims[ 1+(indexPosition+level+1) ] );// subarray construction as object array
                }
                java.lang.reflect.Array.set(object,i,subObject);
                // The recursion returns the last index it consumed, and adding 1 moves past the
                // entry used for this child, so the next sibling reads its own length. In the
                // two-dimension example the index goes from 0 to 1 to 2.
                indexPosition = instantiateArray( objectType, dims, subObject, level+1,indexPosition )+1;
            }
        }
        return indexPosition;
    }

    long provideConnectionIdForObject(Object value, long shapeId, ooObjPersistor near)
    {
        // Long.MIN_VALUE means the value has no id yet. When the connection asks for unique
        // interned objects, a fresh external object is created next to near on every call even for
        // a known value, and both maps are rebound to the new id.
        long connectionId = objToConnectionId.get(value);
        if (ConnectionPersistor.currentPersistor().getUniqueInternObjects() || connectionId == Long.MIN_VALUE) {
            connectionId = near.createExternalObject(shapeId);
            connectionIdToObj.put(connectionId, value);
            objToConnectionId.put(value, connectionId);
        }
        return connectionId;
    }
                                                                                                  
    void deleteReference(Object obj)
    {
        // The object must already have a mapping, otherwise an exception is thrown. The native
        // delete runs before the maps are changed, so a native failure leaves both mappings in
        // place.
        long connectionId = objToConnectionId.get(obj);
        if (connectionId == Long.MIN_VALUE)
            throw new ObjyRuntimeException("Object reference not found or is transient");

        connection().ooObj_deleteNoProp(connectionId);
        objToConnectionId.remove(obj);
        connectionIdToObj.remove(connectionId);
    }

    void dropCachedReference(Object obj)
    {
        if (obj == null)
            return;

        // Only forgets the mapping in both directions. No native object is touched, unlike
        // deleteReference.
        long connectionId = objToConnectionId.get(obj);
        if (connectionId != Long.MIN_VALUE) {

            objToConnectionId.remove(obj);
            connectionIdToObj.remove(connectionId);
        }
    }

    void moveReference(Object obj, Object near)
    {
        // The move target decides which native move runs. ooContObj is tested first, then
        // Persistent, then ooDBObj, and any other type (including null) raises
        // NonPersistentClassException. Each branch checks that near is persistent or live and
        // belongs to this session before moving.
        long connectionId = objToConnectionId.get(obj);
        if (connectionId == Long.MIN_VALUE)
            throw new ObjyRuntimeException("Object reference not found or is transient");

        long newConnectionId;
        if (near instanceof ooContObj) {
            ooContObj nearContObj = (ooContObj)near;
            if (!nearContObj.isPersistent())
                throw new ObjectNotPersistentException("near object for move must be persistent");
            session.assertInSameSession(((ooContObj)near).getPersistor().getSession());
            // The object is moved next to the container's persistor, identified by that
            // persistor's connection id, and p_moveRef then rebinds the Java maps to the id the
            // native call returns.
            newConnectionId = connection().ooObj_moveNearCont(connectionId, ((ooContObj)near).getPersistor().connectionId());
            p_moveRef(obj, connectionId, newConnectionId);
        }
        else if (near instanceof Persistent) {
            Persistent objectNear = (Persistent)near;
            if (objectNear.getPersistor() == null)
                throw new ObjectNotPersistentException("near object for move must be persistent");
            if (objectNear.getPersistor().isDead())
                throw new ObjectIsDeadException("Attempted persistent operation on dead object");
            session.assertInSameSession(objectNear.getPersistor().getSession());
            // A Persistent without a persistor counts as not persistent, and a dead persistor is
            // rejected, before the native move next to that object runs.
            newConnectionId = connection().ooObj_moveNearObj(connectionId, objectNear.getPersistor().connectionId());
            p_moveRef(obj, connectionId, newConnectionId);
        }
        else if (near instanceof ooDBObj) {
            session.assertInSameSession(((ooDBObj)near).getSession());
            newConnectionId = connection().ooObj_moveNearDB(connectionId, ((ooDBObj)near).connectionId());
            p_moveRef(obj, connectionId, newConnectionId);
        }
        else {
            // The class name, or the text null, is put in the message and also passed to the
            // exception.
            String className;
            if (near == null)
                className = "null";
            else
                className = near.getClass().getName();
            throw new NonPersistentClassException("Expected move near object to be type of Persistent or ooDBObj, got "+className, className);
        }
    }

    private void p_moveRef(Object obj, long connectionId, long newConnectionId)
    {
        // Rebinds both maps to the new id and removes the old id key. movedRefs keeps the id from
        // before the first move. For example, moving from id 10 to 20 and then to 30 stores (10,
        // 20) and updates it to (10, 30), so abort maps the object back to 10.
        objToConnectionId.put(obj, newConnectionId);
        connectionIdToObj.remove(connectionId);
        connectionIdToObj.put(newConnectionId, obj);

        if (movedRefs.containsKey(obj)) {
            MovedIds movedIds = (MovedIds)movedRefs.get(obj);
            movedIds.updateMovedId(newConnectionId);
            movedRefs.put(obj, movedIds);
        }
        else {
            MovedIds movedIds = new MovedIds(connectionId,newConnectionId);
            movedRefs.put(obj, movedIds);
        }
    }

    /**
     *  Refetches the cached objects of a container once per container.
     */
    
    void containerRefetch(ooObjPersistor obj)
    {
        ooObjPersistor item;
        // For every cached persistor in the same container and database as obj, other than obj
        // itself, simpleFetch is called. The container is then recorded, so later calls for it
        // return early until commit or abort clears containersFetched.
        ooContObjPersistor cont = obj.cont();
        if(containersFetched.contains(cont)) // already refetched for this container
            return;
        Enumeration en = objsAndConts.elements();
        while(en.hasMoreElements())
        {
            item = (ooObjPersistor) en.nextElement();
            if(item.hasSameContainerAndDB(cont.connectionId()) && item != obj)
                item.simpleFetch();
        }
        containersFetched.addElement(cont);
    }
    
    void deadenObjectsInExternallyModifiedContainers(ooObjPersistor obj)
    {
        ooObjPersistor item;
        ooContObjPersistor cont = obj.cont();
        Enumeration en = objsAndConts.elements();
        
        while(en.hasMoreElements())
        {
            item = (ooObjPersistor) en.nextElement();
            if(item.hasSameContainerAndDB(cont.connectionId()))
                item.makeDead();
        }
    }

    // object registries

    ooObjPersistor addNewCopyObject(long conId, long typeNum)
    {
        // Registers the persistor in objsAndConts and newCopyObjects only. It is not added to the
        // dirty set or to newObjects, and on abort it is made dead rather than transient.
        ooObjPersistor objPers = new ooObjPersistor(session, conId, typeNum);
        register(conId, objPers);
        newCopyObjects.addElement(objPers);
        return objPers;
    }
    
    
    boolean isNewObject(ooObjPersistor obj)
    {
        // True for persistors from either creation path. deleteContainer relies on this to decide
        // whether a removed persistor must be re-added to the dirty set.
        if (newObjects.contains(obj) || newCopyObjects.contains(obj))
            return true;
        else
            return false;
    }
   
    void addNewObject(ooDBObjPersistor db)
    {
        // Only records the database as created in this transaction. The newDB overloads call
        // register separately so that provideDB can find it.
        newDBs.addElement(db);
    }

    void addNewObject(ooAPObjPersistor ap)
    {
        // Only records the AP as created in this transaction. The newAP overloads register it in
        // aps separately.
        newAPs.addElement(ap);
    }

    void addToDirtyList(ooObjPersistor obj)
    {
        // Auto-flush runs only when a positive threshold is set and the field holds an
        // IdentitySet. The flush methods put a Stack there while they run. For example, with a
        // threshold of 100 and 100 entries already dirty, flush(14) runs first and the new
        // persistor is added after it.
        if ((session.getAutoFlushThreshold() > 0) &&
            (dirtyObjsAndConts instanceof IdentitySet) &&
            (((IdentitySet)dirtyObjsAndConts).size() >= session.getAutoFlushThreshold()))
        {
            try
            {
                flush(14);
            }
            catch (UserCodeUnexpectedException e)
            {
                // Rethrown as an ObjyRuntimeException built from the message alone, so the
                // original exception is not attached as the cause.
                throw new ObjyRuntimeException(e.getMessage());
            }
        }
        
        dirtyObjsAndConts.addElement(obj);
    }

    void removeFromDirtyList(ooObjPersistor obj)
    {
        dirtyObjsAndConts.remove(obj);

    }
    
    void removeObject(ooObjPersistor obj)
    {
        // removeContainer clears the dirty, new, cache and deactivate entries for any persistor.
        // Ordinary objects are also dropped from newCopyObjects, which removeContainer leaves
        // alone.
        removeContainer(obj);
        newCopyObjects.remove(obj);
    }

    void removeObjectAndMakeDead(ooObjPersistor obj)
    {
        // Matches by connection id rather than by reference, so the persistor actually cached for
        // obj's id is removed and made dead even if it is a different instance from obj.
        Enumeration en = objsAndConts.elements();

        ooObjPersistor objPers;
        while (en.hasMoreElements()) {
            objPers = (ooObjPersistor)en.nextElement();
            if (obj.connectionId() == objPers.connectionId()) {
                removeObject(objPers);
                objPers.makeDead();
            }
        }
    }
    
    void deleteContainer(ooContObjPersistor cont, long connId)
    {
        // Each cached persistor whose id matches connId under ooObj_compareConnectionIdsDBOC is
        // made dead and removed. isNewObject is read before removal because removal deletes
        // newObjects membership. Only persistors that were not new go back on the dirty set. The
        // loop ends when nextElement yields null.
        Enumeration en = objsAndConts.elements();
        ooObjPersistor objPers = null;
        do
        {
            objPers = (ooObjPersistor)en.nextElement();
            
            if (objPers != null) {
                if (connection().ooObj_compareConnectionIdsDBOC(objPers.connectionId(),connId)) {
                    boolean isObjNew = isNewObject(objPers);
                    objPers.makeDead();
                    smartlyRemoveObject(objPers);
                    if (!isObjNew)
                        addToDirtyList(objPers);
                }
            }
        }
        while (objPers != null);
        
    }

    void addMovedObject(ooObjPersistor newObjPers, ooObjPersistor oldObjPers)
    {
        // Keys are compared by identity. If oldObjPers is itself the result of an earlier move,
        // its entry is replaced so the new persistor maps to the first one. For example, after
        // moving A to B the table holds {B→A}, and moving B to C gives {C→A}.
        Enumeration en = movedObjects.keys();
        while (en.hasMoreElements()) {
            ooObjPersistor objPers = (ooObjPersistor)en.nextElement();
            if (objPers == oldObjPers) {
                objPers = (ooObjPersistor)movedObjects.remove(oldObjPers);
                movedObjects.put(newObjPers,objPers);
                // the new persistor now maps to the original persistor of the chain
                updateMovedObjectLists(oldObjPers, newObjPers);
                return;
            }
        }
        movedObjects.put(newObjPers, oldObjPers);
        updateMovedObjectLists(oldObjPers, newObjPers);
    }

    void updateMovedObjectLists(ooObjPersistor oldObjPers,  ooObjPersistor newObjPers)
    {
        // update newObjects if needed
        if(newObjects.contains(oldObjPers))
        {
            newObjects.remove(oldObjPers);
            newObjects.addElement(newObjPers);
        }

        // update newCopyObjects if needed
        if(newCopyObjects.contains(oldObjPers))
        {
            newCopyObjects.remove(oldObjPers);
            newCopyObjects.addElement(newObjPers);
        }

        if (dirtyObjsAndConts instanceof IdentitySet) {
            if (((IdentitySet)dirtyObjsAndConts).contains(oldObjPers)) {
                dirtyObjsAndConts.remove(oldObjPers);
                dirtyObjsAndConts.addElement(newObjPers);
            }
        }
       
        // The old key is removed before the new one is put, so when both persistors share a
        // connection id the new persistor is what remains cached.
        objsAndConts.remove(oldObjPers.connectionId());
        objsAndConts.put(newObjPers.connectionId(), newObjPers);

        // The deactivate list entry is swapped only when the old persistor reports
        // callDeactivate(). addNewObject sets that flag through setCallDeactivate.
        if (callDeactivate(oldObjPers)) {
            deactivateList.remove(oldObjPers);
            deactivateList.addElement(newObjPers);
        }

    }

    // Objects are found by db name, ap name, connectionId, or by oid
    ooDBObjPersistor provideDB(long conId)
    {
        // A miss builds a persistor for an existing database and registers it in dbs only. It is
        // not put in newDBs, so abort leaves it alive.
        ooDBObjPersistor db = (ooDBObjPersistor)dbs.get(conId);
        if (db == null) {
            db = new  ooDBObjPersistor(session, conId);
            register(db);
        }
        return db;
    }

    ooDBObjPersistor provideDB(String name)
    {
        long conId;
        // findDB returns -1 when the session's native directory has no database by that name,
        // which becomes an ObjyRuntimeException here.
        conId = findDB(name);
        if (conId == -1L)
            throw new ObjyRuntimeException("db: " + name + " does not exist");
        return provideDB(conId);
    }

     ooDBObjPersistor provideDB(int number)
    {
        long conId;
        conId = findDB(number);
        // Number-based lookup with the same -1 convention and exception as the name-based
        // overload.
        if (conId == -1L)
            throw new ObjyRuntimeException("db: " + number + " does not exist");
        return provideDB(conId);
    }

    ooDBObjPersistor provideRootsDB()
    {
        // Creates the roots database on first use and opens it afterwards, so after the first call
        // every call returns a persistor for the same name.
        final String rootsDbName = "OoFDRoots"; 
        if (!hasDB(rootsDbName))
          return newDB(rootsDbName);
        else
          return provideDB(rootsDbName);
    }
    
    boolean hasDB(String name)
    {
        // Rejects a null name through the session before any native lookup. The number-based
        // overload has no such check.
        session.assertNotNull(name, "db name");
        return (findDB(name) != -1L);
    }

    boolean hasDB(int number)
    {
        return (findDB(number) != -1L);
    }

    void deleteDB(ooDBObjPersistor db, long conId)
    {
        // Uses the persistor's own id to drop it from dbs, but uses conId to find the objects of
        // that database through ooObj_compareConnectionIdsDB. Matches are removed from every table
        // before they are made dead, and unlike deleteContainer none are re-added to the dirty
        // set.
        dbs.remove(db.connectionId());
        newDBs.remove(db);

        Enumeration en = objsAndConts.elements();
        ooObjPersistor objPers = null;

        do
        {
            objPers = (ooObjPersistor)en.nextElement();

            if (objPers != null) {
                if (connection().ooObj_compareConnectionIdsDB(objPers.connectionId(),conId)) {
                    smartlyRemoveObject(objPers);
                    objPers.makeDead();
                }
            }
        }
        while (objPers != null);
    }

    ooDBObjPersistor newDB(String dbName)
    {
         // Every newDB overload follows the same pattern: the constructor arguments are passed
         // through, the persistor is recorded in newDBs so abort can deaden it, and it is
         // registered in dbs so provideDB finds it for the rest of the transaction.
         ooDBObjPersistor db = new ooDBObjPersistor(session, dbName);
         addNewObject(db);
         register(db);
         return db;
    }

    ooDBObjPersistor newDB(String dbName, long initDBSize, long extendDBSize,String userName, String passWord, long addMemSize)
    {
        // Adds the initial size, extension size, credentials and memory size to the simplest
        // overload; the bookkeeping is identical.
        ooDBObjPersistor db = new  ooDBObjPersistor(session, dbName, initDBSize, extendDBSize, userName, passWord, addMemSize);
        addNewObject(db);
        register(db);
        return db;
    }
    
    ooDBObjPersistor newDB(String dbName, long initDBSize, long extendDBSize,String userName, String passWord, long addMemSize,long ooType)
    {
        // Also passes ooType to the constructor; the registration steps do not change.
        ooDBObjPersistor db = new  ooDBObjPersistor(session, dbName, initDBSize, extendDBSize, userName, passWord, addMemSize, ooType);
        addNewObject(db);
        register(db);
        return db;
    }
    
    ooDBObjPersistor newDB(String dbName, long initDBSize, long extendDBSize,String userName, String passWord, long addMemSize, long ooType, int open_mode)
    {
        // Also passes the open mode; it is registered the same way as the other overloads.
        ooDBObjPersistor db = new  ooDBObjPersistor(session, dbName, initDBSize, extendDBSize, userName, passWord, addMemSize, ooType, open_mode);
        addNewObject(db);
        register(db);
        return db;
    }

    // ooAPObjPersistors
    ooAPObjPersistor provideAP(long conId)
    {
        // Mirrors provideDB(long): a miss builds an AP persistor, registers it in aps, and does
        // not record it as new.
        ooAPObjPersistor ap = (ooAPObjPersistor)aps.get(conId);
        if (ap == null) {
            ap = new  ooAPObjPersistor(session, conId);
            register(ap);
        }
        return ap;
    }

    ooAPObjPersistor provideAP(String name)
    {
        // findAP returns -1 when the session's native directory has no such AP, which becomes an
        // ObjyRuntimeException here.
        long conId = findAP(name);
        if (conId == -1L)
            throw new ObjyRuntimeException("ap: " + name + " does not exist");
        return provideAP(conId);
    }

    boolean hasAP(String name)
    {
        // A null name is rejected before any lookup, and -1 from findAP means absent.
        session.assertNotNull(name, "ap name");
        return (findAP(name) != -1L);
    }

    ooAPObjPersistor newAP(String name, String dbName, String userName, String passWord)
    {
        // Both newAP overloads register before recording the AP as new. The two steps write
        // separate tables, so neither depends on the other.
        ooAPObjPersistor ap = new  ooAPObjPersistor(session, name, dbName, userName, passWord);
        register(ap);
        addNewObject(ap);
        return ap;
    }

    ooAPObjPersistor newAP(String name, String dbName, String userName, String passWord,
                           String catalog, String schema, String table, String defPath, int traverseRelMode)
    {
        ooAPObjPersistor ap = new  ooAPObjPersistor(session, name, dbName, userName, passWord,
                                                    catalog, schema, table, defPath, traverseRelMode);
        register(ap);
        addNewObject(ap);
        return ap;
    }

    void deleteAP(ooAPObjPersistor ap)
    {
        // Removes the AP from its two tables only. Unlike deleteDB, no cached object persistor is
        // touched.
        aps.remove(ap.connectionId());
        newAPs.remove(ap);
    }

    // ooObjPersistors

    // If object is found in cache return it, otherwise instantiate a persistor for it
    ooObjPersistor provideObjOrCont(long connectionId)
    {
        // A cached persistor is reused unless isFetchRequired(false) reports true for a
        // non-container. In that case a fresh persistor replaces it under the same id. Container
        // persistors are reused even when a fetch is required. The type number 0 makes
        // createCorrectInstance look the type up natively.
        ooObjPersistor objPers = (ooObjPersistor)objsAndConts.get(connectionId);  // a weak hashtable

        if (objPers == null ||
                (objPers.isFetchRequired(false) && !(objPers instanceof ooContObjPersistor))) {
            objPers = createCorrectInstance(connectionId,0);
        }
        return objPers;
    }

    ooObjPersistor provideObjOrCont(long connectionId, long typeNumber)
    {
        // Same reuse rule, but the caller's type number spares the native type lookup when a
        // persistor has to be created.
        ooObjPersistor objPers = (ooObjPersistor)objsAndConts.get(connectionId);
        if (objPers == null ||
                (objPers.isFetchRequired(false) && !(objPers instanceof ooContObjPersistor))) {
            objPers = createCorrectInstance(connectionId, typeNumber);
        }
        return objPers;
    }

    ooObjPersistor provideObjOrContIfInCache(long connectionId)
    {
        // Cache probe only: a miss returns null and nothing is created or registered.
        return (ooObjPersistor)objsAndConts.get(connectionId);
    }

    ooObjPersistor scanProvideObjOrCont(long connectionId)
    {
        // Reuses any cached persistor without the fetch-required test. A miss goes through
        // scanCreateCorrectInstance, which throws for the two key-descriptor types instead of
        // building them.
        ooObjPersistor objPers = (ooObjPersistor)objsAndConts.get(connectionId);
        if (objPers == null)
            objPers = scanCreateCorrectInstance(connectionId);
        return objPers;
    }


    public synchronized Object objectFrom(ooId oid, int mode)
    {
        // The oid's own type number is the expected type. It passes when it is not positive,
        // equals the actual type, or is an ancestor of it by HasSessionPersistor_ooIsKindOf. Any
        // other mismatch throws. getConnIdFor is called with fetch set to true here.
        long oid_typeNumber = oid.getTypeN();
        
        long connectionId = getConnIdFor(oid, true);
        long typeNumber = getTypeNFor(connectionId);
        if (oid_typeNumber <= 0 || oid_typeNumber == typeNumber || connection().HasSessionPersistor_ooIsKindOf(typeNumber, oid_typeNumber) )
        {
            // Type 1009 resolves to an AP target, 1004 to a database target that is locked when
            // mode is 0 or 1, and 1003 to whatever session.getFD() returns. Everything else is
            // locked when asked and then served as a container or an object.
            if (typeNumber == 1009L)
            {
                ooAPObjPersistor ap = provideAP(connectionId);
                return ap.getTarget();
            }

            if (typeNumber == 1004L)
            {
                ooDBObjPersistor db = provideDB(connectionId);
                // Only modes 0 and 1 cause a lock; any other mode returns the target without
                // locking here.
                if ((mode == 0) || (mode ==1))
                    db.lock(mode);
                return db.getTarget();
            }
            
            if (typeNumber == 1003L)
            {
                return session.getFD();
            }

            if ((mode == 0) || (mode ==1))
                connection().ooObj_lockNoProp(connectionId, mode);

            // The kind-of test against 1002 sends containers through provideCont, whose cast
            // requires the cached or new persistor to be a container persistor.
            if (connection().HasSessionPersistor_ooIsKindOf(typeNumber, 1002L))
            {
                ooContObjPersistor contObjPersistor = provideCont(connectionId, typeNumber);
                return contObjPersistor.getTarget();
            }
            else
            {
                ooObjPersistor objPersistor = provideObj(connectionId, typeNumber);
                return objPersistor.getTarget();
            }
        }
        else
        {
            // The message uses the oid's store string, so the failing id can be read from the
            // exception.
            throw new ObjyRuntimeException("ooId: " + oid.getStoreString() + " - typeNumber does not match.");
        }
    }


    /**
     * Same dispatch as the ooId overload but trusts the caller's type number without validation. A
     * type number of 0 or less makes provideObj fall back to a native type lookup.
     */
    synchronized Object objectFrom(long connectionId, long typeNumber, int mode)
    {
        if (typeNumber == 1009L)
        {
            ooAPObjPersistor ap = provideAP(connectionId);
            return ap.getTarget();
        }
        
        if (typeNumber == 1004L)
        {
            ooDBObjPersistor db = provideDB(connectionId);
            if ((mode == 0) || (mode ==1))
                db.lock(mode);
            return db.getTarget();
        }
        
        if (typeNumber == 1003L)
        {
            return session.getFD();
        }
        
        if ((mode == 0) || (mode ==1))
            connection().ooObj_lockNoProp(connectionId, mode);

        if (connection().HasSessionPersistor_ooIsKindOf(typeNumber, 1002L))
        {
            ooContObjPersistor contObjPersistor = provideCont(connectionId, typeNumber);
            return contObjPersistor.getTarget();
        }
        else
        {
            ooObjPersistor objPersistor = provideObj(connectionId, typeNumber);
            return objPersistor.getTarget();
        }
    }
    
    synchronized Object objectFrom(String oidStr, int mode)
    {
        // The string is parsed into an ooId first, so the type validation of the ooId overload
        // also applies here.
        ooId id = ooId.oidFrom(oidStr);
        return objectFrom(id, mode);
    }

    
    public synchronized Object new_Class_Object_From_Oid( String oidString )
    {
        // Resolves the oid with fetch set to false, unlike objectFrom, and then builds a class
        // object for the resulting id.
        return new_Class_Object_From_Oid( getConnIdFor( ooId.oidFrom(oidString), false ) );
    }
    
    public synchronized Object new_Class_Object_From_Oid( long connectionId )
    {
        // Every call builds a new Class_Object and persistor. Nothing is put in metaObjects, so
        // provide_Class_Object does not see these instances.
        return new Class_Object( new Class_Object_persistor( connectionId ) );
    }
    
    public synchronized Object new_Class_Object_From_Oid( ooId oid )
    {
        return new_Class_Object_From_Oid( getConnIdFor( oid, false ) );
    }
    
    ooObjPersistor provideObj(long connectionId)
    {
        return provideObjOrCont(connectionId);
    }

    ooObjPersistor provideObj(long connectionId, long typeNumber)
    {
        // A type number of 0 or less counts as unknown and leads to a native lookup if a persistor
        // must be created.
        if (typeNumber > 0)
            return provideObjOrCont(connectionId, typeNumber);
        else
            return provideObjOrCont(connectionId);
    }

    ooContObjPersistor provideCont(long connectionId)
    {
        // The cast throws ClassCastException if the id's persistor is not a container persistor.
        return (ooContObjPersistor)provideObjOrCont(connectionId);
    }

    ooContObjPersistor provideCont(long connectionId, long typeNumber)
    {
        return (ooContObjPersistor)provideObjOrCont(connectionId, typeNumber);
    }

    // object processing - abort

    void abort_cleanup()
    {
        // Undoes the transaction in order: abort dirty persistors, reverse moves, discard new
        // objects, copies, databases and APs, abort every cached persistor, restore moved external
        // ids, then clear the remaining tables. Moves are reversed first so that newObjects again
        // holds the pre-move persistors when they are discarded.
        ooObjPersistor objPers = null;
        Enumeration en = dirtyObjsAndConts.elements();
        
        try
        {
            // Stops at the end of the enumeration or at the first null element, whichever comes
            // first.
            while (en.hasMoreElements() &&
                   ((objPers = (ooObjPersistor)en.nextElement()) != null))
            {
                objPers.abort_cleanup();
            }
        }
        catch(Throwable e)
        {
            throw e;
        }

    
        // objects that were changed cont and/or db
        en = movedObjects.keys();
        while (en.hasMoreElements()) {
            ooObjPersistor newObjPersistor = (ooObjPersistor)en.nextElement();
            if (newObjPersistor != null) {
                ooObjPersistor oldObjPersistor = (ooObjPersistor)movedObjects.get(newObjPersistor);

                // set objPersistor's internal values back to old
                newObjPersistor.moveObjectBack(oldObjPersistor);

                // With the arguments swapped, newObjects, newCopyObjects, the dirty set, the
                // deactivate list and the objsAndConts entry are handed back to the persistor from
                // before the move.
                updateMovedObjectLists(newObjPersistor, oldObjPersistor);
            }
        }

        movedObjects.clear();

        en = newObjects.elements();
        // This loop has no hasMoreElements test; it ends when nextElement returns null. Each new
        // persistor leaves every table and becomes transient while its Java object may still be
        // held by user code.
        while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
            smartlyRemoveObject(objPers);
            objPers.makeTransient();
            objPers.deactivateAbortedObject();  // object may still be in user hands so is inactive
        }
        newObjects.clear();

        en = newCopyObjects.elements();
        while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
            // Copy persistors are removed directly from the cache and the deactivate list and made
            // dead, instead of being made transient like ordinary new objects.
            objsAndConts.remove(objPers.connectionId());
            if (callDeactivate(objPers))
                deactivateList.remove(objPers);
            objPers.makeDead();
            objPers.deactivateAbortedObject();
        }
        newCopyObjects.clear();

        ooDBObjPersistor dbPers;
        en = newDBs.elements();
        while ((dbPers = (ooDBObjPersistor)en.nextElement()) != null) {
            dbPers.makeDead();
        }
        newDBs.clear();

        ooAPObjPersistor apPers;
        en = newAPs.elements();
        while ((apPers = (ooAPObjPersistor)en.nextElement()) != null) {
            apPers.makeDead();
        }
        newAPs.clear();

        // Every remaining cached persistor gets its abort cleanup. The finally block ensures the
        // dirty set and deactivate list are emptied even if one cleanup throws.
        en = objsAndConts.elements();
        try {
            objPers = null;
            while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
                objPers.abort_cleanup();
            }
        }
        finally
        {
            objPers = null;
            dirtyObjsAndConts.clear();
            deactivateList.clear();
        }

        // Reconnect all movedId objects
        en = movedRefs.elements();
        // Each moved external object is found through its latest id and rebound to the id it had
        // before its first move in this transaction.
        while (en.hasMoreElements()) {
            MovedIds movedIds = (MovedIds)en.nextElement();
            Object obj = connectionIdToObj.get(movedIds.getMovedId());
            objToConnectionId.put(obj, movedIds.getOriginalId());
            connectionIdToObj.remove(movedIds.getMovedId());
            connectionIdToObj.put(movedIds.getOriginalId(), obj);
        }
        movedRefs.clear();

        // Both object-to-id maps are emptied, so after an abort no external value stays interned.
        clearSpecialReferences();

        // The session setting decides whether the whole persistor cache is discarded as well.
        // Without it, aborted persistors stay cached.
        if (session.getFlushCacheAfterCommit() ) {
            objsAndConts.clear();
        }
        containersFetched.clear();
        // Containers may be refetched again in the next transaction, and pooled class-object
        // persistors are deactivated.
        deactivateClassObjectPool();
    }

    // object processing - commit
    void flush(int flushMode)
        throws UserCodeUnexpectedException
    {
        // The set's entries move into a Stack that becomes the live dirty list while the loop
        // runs, so persistors added during p_write are drained in the same pass. Dead entries are
        // set aside in the emptied set. On a UserCodeUnexpectedException the loop stops, and the
        // finally block returns the unprocessed entries to the set.
        IdentitySet stubs = (IdentitySet)dirtyObjsAndConts;
        Stack temp = stubs.clearToStack();
        // Remove the stubs from dirtyObjsAndConts to avoid concurrent modification
        // if flushContainer is indirectly triggered by p_write()
        dirtyObjsAndConts = temp;

        ooObjPersistor objPers = null;

        UserCodeUnexpectedException exceptionThrown = null;

        try {
            while (! dirtyObjsAndConts.isEmpty()) {
                LinkedHashedEntry lhe = dirtyObjsAndConts.removeFirstEntry();
                objPers = (ooObjPersistor)lhe.value;
                // A dead persistor is not written but stays listed as dirty once the set is
                // restored.
                if (objPers.isObjDead()) {
                    stubs.addEntry(lhe);
                }
                else {   
                    try {
                        objPers.p_write(flushMode);
                    }
                    catch (UserCodeUnexpectedException e)
                    {
                        exceptionThrown = e;
                        break;
                    }
                }
            }
        }
        finally {
            // Put stubs back into dirtyObjsAndConts and any objects removed
            // when flushContainer was called from p_write()
            temp.clearToSet(stubs);
            dirtyObjsAndConts = stubs;
        }

        // removeFirstEntry had already taken the failing persistor off the list, so it is added
        // back. By now the field holds the set again, so the re-add may itself trigger an
        // auto-flush.
        if (exceptionThrown != null) {
            addToDirtyList(objPers);
            throw exceptionThrown;
        }
    }

    // flushes all objects associated with a particular db
    void flushDB(long connId)
        throws UserCodeUnexpectedException
    {
        // Same swap-and-drain scheme as flush. Only live persistors whose database matches connId
        // are written, with mode 7. Persistors of other databases and dead ones go back to the set
        // untouched.
        IdentitySet stubs = (IdentitySet)dirtyObjsAndConts;
        Stack temp = stubs.clearToStack();
        // Remove the stubs from dirtyObjsAndConts to avoid concurrent modification
        // if flushContainer is indirectly triggered by p_write()
        dirtyObjsAndConts = temp;
        
        ooObjPersistor objPers = null;
        
        UserCodeUnexpectedException exceptionThrown = null;
        
        try {
            while (! dirtyObjsAndConts.isEmpty()) {
                LinkedHashedEntry lhe = dirtyObjsAndConts.removeFirstEntry();
                objPers = (ooObjPersistor)lhe.value;
                if (objPers.hasSameDB(connId) && !objPers.isObjDead()) {   
                    try {
                        objPers.p_write(7);
                    }
                    catch (UserCodeUnexpectedException e)
                    {
                        exceptionThrown = e;
                        break;
                    }
                }
                else {
                    stubs.addEntry(lhe);
                }
            }
        }
        finally {
            // Put stubs back into dirtyObjsAndConts and any objects removed
            // when flushContainer was called from p_write()
            temp.clearToSet(stubs);
            dirtyObjsAndConts = stubs;
        }
        
        if (exceptionThrown != null) {
            addToDirtyList(objPers);
            throw exceptionThrown;
        }
    }

    // flushes any objects associated with a specific container.
    void flushContainer(long connId)
        throws UserCodeUnexpectedException
    {
        // Same swap-and-drain scheme. Only live persistors in the matching container and database
        // are written, with mode 8, and all others are returned to the set.
        IdentitySet stubs = (IdentitySet)dirtyObjsAndConts;
        Stack temp = stubs.clearToStack();
        // Remove the stubs from dirtyObjsAndConts to avoid concurrent modification
        // if flushContainer is indirectly triggered by p_write()
        dirtyObjsAndConts = temp;

        ooObjPersistor objPers = null;

        UserCodeUnexpectedException exceptionThrown = null;

        try {
            while (! dirtyObjsAndConts.isEmpty()) {
                LinkedHashedEntry lhe = dirtyObjsAndConts.removeFirstEntry();
                objPers = (ooObjPersistor)lhe.value;
                if (objPers.hasSameContainerAndDB(connId) && !objPers.isObjDead()) {
                    try {
                        objPers.p_write(8);
                    }
                    catch (UserCodeUnexpectedException e)
                    {
                        exceptionThrown = e;
                        break;
                    }
                }
                else {
                    stubs.addEntry(lhe);
                }
            }
        }
        finally {
            // Put stubs back into dirtyObjsAndConts and any objects removed
            // when flushContainer was called from p_write()
            temp.clearToSet(stubs);
            dirtyObjsAndConts = stubs;
        }

        if (exceptionThrown != null) {
            addToDirtyList(objPers);
            throw exceptionThrown;
        }
    }

    // object processing - commit
    void commit_cleanup()
    {
        // Runs commit_cleanup on each cached persistor, then in a finally block clears every
        // per-transaction table. The object-to-id maps are kept, so interned external values
        // survive a commit, unlike an abort.
        ooObjPersistor objPers = null;

        Enumeration en = objsAndConts.elements();

        try {
            while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
                objPers.commit_cleanup();
            }
        }
        finally
        {
            objPers = null;
            dirtyObjsAndConts.clear();
            movedObjects.clear();
            newObjects.clear();
            newCopyObjects.clear();
            newDBs.clear();
            newAPs.clear();
            movedRefs.clear();
            // Deadening happens before the optional cache clear, because after clearing there
            // would be nothing left to enumerate.
            if (session.getDeadenObjectsAfterCommit()) {
                en = objsAndConts.elements();
                objPers = null;
                while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
                    objPers.makeDead();
                }
                objPers = null;
            }
            if (session.getFlushCacheAfterCommit() ) {
                objsAndConts.clear();
            }
            deactivateList.clear();
            containersFetched.clear();
            deactivateClassObjectPool();
        }
    }

    private void deactivateClassObjectPool()
    {
        Class_Object_persistor classObjectPersistor = null;
        // Drains the whole pool, deactivating each persistor as it is polled, so the pool is empty
        // on return.
        while ((classObjectPersistor = classObjectPool.poll()) != null)
        {
            classObjectPersistor.deactivate();
        }
    }
    
    /**
     * Like commit_cleanup, but flushMode is passed to each persistor, and deadening, cache
     * clearing, the deactivate list, containersFetched and the class-object pool are left as they
     * are.
     */
    void checkpoint_cleanup(int flushMode)
    {
        ooObjPersistor objPers = null;
        Enumeration en = objsAndConts.elements();
        try {
            while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
                objPers.checkpoint_cleanup(flushMode);
            }
        }
        finally
        {
            objPers = null;
            dirtyObjsAndConts.clear();
            movedObjects.clear();
            newObjects.clear();
            newCopyObjects.clear();
            newDBs.clear();
            newAPs.clear();
            movedRefs.clear();
        }
    }

    void terminate()
    {
        // Databases and APs are deadened as well as cached objects before the tables are released.
        ooObjPersistor objPers;
        Enumeration en = objsAndConts.elements();
        while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
            objPers.makeDead();
        }

        ooDBObjPersistor dbPers;
        en = dbs.elements();
        while ((dbPers = (ooDBObjPersistor)en.nextElement()) != null) {
            dbPers.makeDead();
        }

        ooAPObjPersistor apPers;
        en = aps.elements();
        while ((apPers = (ooAPObjPersistor)en.nextElement()) != null) {
            apPers.makeDead();
        }
        // After this, most table fields are null, so later calls that touch them throw
        // NullPointerException. The pool is drained afterwards because nullAllReferences does not
        // null it.
        nullAllReferences();
        deactivateClassObjectPool();
    }

    void containerObjectsMarkFetchRequired(long contConId)
    {
        // Container persistors are skipped. Each object whose id matches contConId under
        // ooObj_compareConnectionIdsDBOC is marked, and provideObjOrCont replaces a cached
        // non-container whose isFetchRequired(false) reports true.
        Enumeration en = objsAndConts.elements();
        ooObjPersistor objPers;
        while ((objPers = (ooObjPersistor)en.nextElement()) != null) {
            if (!objPers.isContainer())
            {
                if (connection().ooObj_compareConnectionIdsDBOC(objPers.connectionId(), contConId))
                {
                    objPers.markFetchRequired();
                }
            }
        }
    }

    /**
     * Makes dead every cached object whose class info is one of the given
     * deactivated partitions and drops those objects from the caches.
     *
     * @param partitionList - list of PersistentClassInfo of the deactivated partitions
     */
    void deadenDroppedObjects(Vector partitionList)
    {
        // Class info is compared by identity, and the cache is scanned once for each partition.
        // Matches are made dead during the scan but removed only afterwards, because
        // dropObjectFromCache changes objsAndConts.
        ooObjPersistor objPers;

        Enumeration partitionEnum = partitionList.elements();
        Vector cachedObjects = null;
        while (partitionEnum.hasMoreElements())
        {
            cachedObjects = new Vector (5);
            PersistentClassInfo partitionClassInfo = (PersistentClassInfo)partitionEnum.nextElement();
            Enumeration objectsEnum = objsAndConts.elements();
            while (objectsEnum.hasMoreElements())
            {
                objPers = (ooObjPersistor) objectsEnum.nextElement();
                if (partitionClassInfo == objPers.getPersistentClassInfo())
                {
                    objPers.makeDead();
                    cachedObjects.add(objPers);
                }
            }

            // After enumeration is complete, we drop all of the objects for this partition
            // from the caches.
            for (int i=0; i < cachedObjects.size(); i++)
            {
                objPers = (ooObjPersistor)cachedObjects.get(i);
                dropObjectFromCache(objPers);
            }
            cachedObjects.clear();
        }
    }

    /** Makes dead the cached object and container participant objects and
     *  drops all cached objects from the caches.
     */

    void deadenDroppedUnregisterableObjects()
    {
        // Persistors whose class info matches either of the two looked-up partitions are made
        // dead. Every cached persistor, matching or not, is collected and dropped, so the cache is
        // empty when this returns.
        ooObjPersistor objPers;
        Vector cachedObjects = new Vector(5);

        PersistentClassInfo partitionClassInfo_ooObjParticipantObj = session.providePersistentClassInfo(1001L);
        PersistentClassInfo partitionClassInfo_ooContObjParticipantObj = session.providePersistentClassInfo(1002L);

        Enumeration objectsEnum = objsAndConts.elements();
        while (objectsEnum.hasMoreElements())
        {
            objPers = (ooObjPersistor) objectsEnum.nextElement();
            if (partitionClassInfo_ooObjParticipantObj == objPers.getPersistentClassInfo())
            {
                objPers.makeDead();
            }
            else if (partitionClassInfo_ooContObjParticipantObj == objPers.getPersistentClassInfo())
            {
                objPers.makeDead();
            }
            cachedObjects.add(objPers);
        }

        // After enumeration is complete, we drop all of the cached objects from the caches
        for (int i=0; i < cachedObjects.size(); i++)
        {
            objPers = (ooObjPersistor)cachedObjects.get(i);
            dropObjectFromCache(objPers);
        }
    }


    void dropObjectFromCache(ooObjPersistor objPers)
    {
        // Removes the persistor from the tracking tables, then drops the external-value entries
        // keyed by the persistor and by its connection id.
        smartlyRemoveObject(objPers);
        objToConnectionId.remove(objPers);
        connectionIdToObj.remove(objPers.connectionId());
    }    

    void clearSpecialReferences()
    {
        // Empties both external-value maps together so they never disagree about which objects are
        // interned.
        objToConnectionId.clear();
        connectionIdToObj.clear();
    }

    // sessionData
    SessionData getSessionData(String key)
    {
        
        // An unknown key raises ooSessionDataNotFound, so callers never receive null.
        SessionData data = sessionData.get(key);
        if (data == null)
        {
            throw new ooSessionDataNotFound("Could not find SessionData with name " + key);
        }
        else
            return data;
    }

    void setSessionData(String key, SessionData data)
    {
        // A later call with the same key replaces the earlier data.
        sessionData.put(key, data);
    }

    // relationship managers
    PToOneRelationshipManager provideToOneManager(boolean refResolver, long oid, PooObj obj)
    {
        // All four relationship-manager providers share one table keyed by id and synchronize on
        // it, so get-or-create is atomic. An id first served as one kind of manager returns that
        // instance to the others, and the cast throws if the kinds differ.
        synchronized (cachedRelManagers)
        {
            PToOneRelationshipManager toOneRelMgr = (PToOneRelationshipManager)cachedRelManagers.get(oid);
            if (toOneRelMgr == null)
            {
                // Only on a miss is a manager created with the given resolver flag, id and owning
                // object, and it stays cached until dropCachedRelManagers removes it.
                toOneRelMgr  = new  ToOneRelationshipManager(refResolver, oid, obj);
                cachedRelManagers.put(oid,toOneRelMgr);
            }
            return toOneRelMgr;
        }
    }

    PToOneRelationshipManager provideToOneInlineManager(boolean refResolver, long oid, PooObj obj)
    {
        synchronized (cachedRelManagers)
        {
            PToOneRelationshipManager toOneRelMgr = (PToOneRelationshipManager)cachedRelManagers.get(oid);
            if (toOneRelMgr == null)
            {
                toOneRelMgr  = new  ToOneRelationshipInlineManager(refResolver, oid, obj);
                cachedRelManagers.put(oid,toOneRelMgr);
            }
            return toOneRelMgr;
        }
    }

    PToManyRelationshipManager provideToManyManager(boolean refResolver, long oid, PooObj owner)
    {
        synchronized (cachedRelManagers)
        {
            PToManyRelationshipManager toManyRelMgr = (PToManyRelationshipManager)cachedRelManagers.get(oid);
            if (toManyRelMgr == null)
            {
                // The owner is cast to ooObjPersistor, so a PooObj of another class throws
                // ClassCastException when the manager is first created.
                toManyRelMgr  = new  ToManyRelationshipManager(refResolver, oid, (ooObjPersistor)owner);
                cachedRelManagers.put(oid,toManyRelMgr);
            }
            return toManyRelMgr;
        }
    }

    PToManyRelationshipManager provideToManyInlineManager(boolean refResolver, long oid, PooObj owner)
    {
        synchronized (cachedRelManagers)
        {
            PToManyRelationshipManager toManyRelMgr = (PToManyRelationshipManager)cachedRelManagers.get(oid);
            if (toManyRelMgr == null)
            {
                // Inline variant of the to-many manager, with the same caching and owner cast.
                toManyRelMgr  = new  ToManyRelationshipInlineManager(refResolver, oid, (ooObjPersistor)owner);
                cachedRelManagers.put(oid,toManyRelMgr);
            }
            return toManyRelMgr;
        }
    }

    /** Drops the cached relationship managers for the given ids.
     */

    void dropCachedRelManagers(long[] oids)
    {
        // Ids with no cached manager are ignored, and the lock matches the one used by the
        // providers.
        synchronized (cachedRelManagers)
        {
            for (int i=0; i < oids.length; i++)
                cachedRelManagers.remove(oids[i]);
        }
    }

    // Dynamic accessors and iterators

    d_Meta_Object_persistor provide_d_Meta_Object(long ooId)
    {
        // Cache lookup first. On a miss the native side reports the object's type code, and each
        // code builds a matching persistor and public object, with 2 and 3 both giving d_Class. An
        // unknown code throws before anything is cached. Otherwise the target back pointer is set
        // and the persistor registered.
        d_Meta_Object_persistor meta_Obj_persistor = (d_Meta_Object_persistor)metaObjects.get(ooId);
        if (meta_Obj_persistor == null)
        {
            d_Meta_Object meta_Obj;
            int actualType = connection().d_Meta_Object_asType(ooId);
            switch ( actualType )
            {
              case 2:
                  meta_Obj_persistor = new d_Class_persistor(session, ooId);
                  meta_Obj = new d_Class((d_Class_persistor)meta_Obj_persistor);
                  break;
              case 3:
                  meta_Obj_persistor = new d_Class_persistor(session, ooId);
                  meta_Obj = new d_Class((d_Class_persistor)meta_Obj_persistor);
                  break;
              case 4:
                  meta_Obj_persistor = new d_Module_persistor(session, ooId);
                  meta_Obj = new d_Module((d_Module_persistor)meta_Obj_persistor);
                  break;
              case 11:
                  meta_Obj_persistor = new d_Ref_Type_persistor(session, ooId);
                  meta_Obj = new d_Ref_Type((d_Ref_Type_persistor)meta_Obj_persistor);
                  break;
              case 15:
                  meta_Obj_persistor = new d_Attribute_persistor(session, ooId);
                  meta_Obj = new d_Attribute((d_Attribute_persistor)meta_Obj_persistor);
                  break;
              case 16:
                  meta_Obj_persistor = new d_Relationship_persistor(session, ooId);
                  meta_Obj = new d_Relationship((d_Relationship_persistor)meta_Obj_persistor);
                  break;
              case 18:
                  meta_Obj_persistor = new Basic_Type_persistor(session, ooId);
                  meta_Obj = new Basic_Type((Basic_Type_persistor)meta_Obj_persistor);
                  break;
              case 20:
                  meta_Obj_persistor = new Unidirectional_Relationship_Type_persistor(session, ooId);
                  meta_Obj = new Unidirectional_Relationship_Type((Unidirectional_Relationship_Type_persistor)meta_Obj_persistor);
                  break;
              case 21:
                  meta_Obj_persistor = new Bidirectional_Relationship_Type_persistor(session, ooId);
                  meta_Obj = new Bidirectional_Relationship_Type((Bidirectional_Relationship_Type_persistor)meta_Obj_persistor);
                  break;
              case 22:
                  meta_Obj_persistor = new VArray_Basic_Type_persistor(session, ooId);
                  meta_Obj = new VArray_Basic_Type((VArray_Basic_Type_persistor)meta_Obj_persistor);
                  break;
              case 23:
                  meta_Obj_persistor = new VArray_Embedded_Class_Type_persistor(session, ooId);
                  meta_Obj = new VArray_Embedded_Class_Type((VArray_Embedded_Class_Type_persistor)meta_Obj_persistor);
                  break;
              case 24:
                  meta_Obj_persistor = new VArray_Ref_Type_persistor(session, ooId);
                  meta_Obj = new VArray_Ref_Type((VArray_Ref_Type_persistor)meta_Obj_persistor);
                  break;
              case 34:
                  meta_Obj_persistor = new Proposed_Class_persistor(session, ooId);
                  meta_Obj = new Proposed_Class((Proposed_Class_persistor)meta_Obj_persistor);
                  break;
              case 35:
                  meta_Obj_persistor = new Proposed_Base_Class_persistor(session, ooId);
                  meta_Obj = new Proposed_Base_Class((Proposed_Base_Class_persistor)meta_Obj_persistor);
                  break;
              case 36:
                  meta_Obj_persistor = new Proposed_Basic_Attribute_persistor(session, ooId);
                  meta_Obj = new Proposed_Basic_Attribute((Proposed_Basic_Attribute_persistor)meta_Obj_persistor);
                  break;
              case 37:
                  meta_Obj_persistor = new Proposed_Embedded_Class_Attribute_persistor(session, ooId);
                  meta_Obj = new Proposed_Embedded_Class_Attribute((Proposed_Embedded_Class_Attribute_persistor)meta_Obj_persistor);
                  break;
              case 38:
                  meta_Obj_persistor = new Proposed_Relationship_persistor(session, ooId);
                  meta_Obj = new Proposed_Relationship((Proposed_Relationship_persistor)meta_Obj_persistor);
                  break;
              case 39:
                  meta_Obj_persistor = new Proposed_Ref_Attribute_persistor(session, ooId);
                  meta_Obj = new Proposed_Ref_Attribute((Proposed_Ref_Attribute_persistor)meta_Obj_persistor);
                  break;
              case 40:
                  meta_Obj_persistor = new Proposed_VArray_Attribute_persistor(session, ooId);
                  meta_Obj = new Proposed_VArray_Attribute((Proposed_VArray_Attribute_persistor)meta_Obj_persistor);
                  break;
              case 41:
                  meta_Obj_persistor = new Namespace_persistor(session, ooId);
                  meta_Obj = new Namespace((Namespace_persistor)meta_Obj_persistor);
                  break;
              default:
                  throw new ObjyRuntimeException("Unknown d_Meta_Object Type");
            }
            // set back pointer
            meta_Obj_persistor.setTarget( meta_Obj);
            // register persistor
            metaObjects.put(ooId, meta_Obj_persistor );
        }
        return meta_Obj_persistor;
    }

    Class_Object_persistor provide_Class_Object(long ooId)
    {
        // Read-only lookup: returns null when nothing is cached under the id, and never creates.
        return ((Class_Object_persistor)metaObjects.get(ooId));
    }

    public Relationship_Object_persistor provide_Relationship_Object(long ooId)
    {
        // Read-only like provide_Class_Object. A cached entry of a different kind makes the cast
        // throw.
        return ((Relationship_Object_persistor)metaObjects.get(ooId));
    }

    public VArray_Object_persistor provide_VArray_Object(long ooId)
    {
        // Read-only lookup that never creates a persistor on a miss.
        return ((VArray_Object_persistor)metaObjects.get(ooId));
    }

    public String_Value_persistor provide_String_Value(long ooId)
    {
        // Read-only lookup that never creates a persistor on a miss.
        return ((String_Value_persistor)metaObjects.get( ooId ));
    }

    public Optimized_String_Value_persistor provide_Optimized_String_Value(long ooId)
    {
        // Unlike the plain string lookup, a miss creates and registers a persistor and its public
        // object without asking the native side for a type.
        Optimized_String_Value_persistor optimized_String_Value_persistor = (Optimized_String_Value_persistor)metaObjects.get( ooId );
        if ( optimized_String_Value_persistor == null )
        {
            optimized_String_Value_persistor = new Optimized_String_Value_persistor(session, ooId);
            optimized_String_Value_persistor.setTarget( new Optimized_String_Value( optimized_String_Value_persistor ) );
            metaObjects.put(ooId, optimized_String_Value_persistor);
        }
        return optimized_String_Value_persistor;
    }

    d_Inheritance_persistor provide_d_Inheritance(long ooId)
    {
        // Created on a miss with its public object attached as target, then cached under the same
        // id.
        d_Inheritance_persistor persistor = (d_Inheritance_persistor)metaObjects.get(ooId);
        if (persistor == null)
        {
            persistor = new d_Inheritance_persistor(session, ooId);
            persistor.setTarget(new d_Inheritance(persistor));
            metaObjects.put(ooId,persistor);
        }
        return persistor;
    }

    asIterator_persistor provide_asIterator(long ooId)
    {
        // Same scheme as provide_d_Meta_Object. The native type code picks one of five iterator
        // kinds, and any other code throws before caching.
        asIterator_persistor as_iter_persistor = (asIterator_persistor)metaObjects.get(ooId);
        if (as_iter_persistor == null)
        {
            asIterator as_iter;
            int actualType = connection().asIterator_asType(ooId);
            switch ( actualType )
            {
                case 1:
                    as_iter_persistor = new STL_Iterator_persistor(session, ooId);
                    as_iter = new STL_Iterator((STL_Iterator_persistor)as_iter_persistor);
                    break;
                case 2:
                    as_iter_persistor = new meta_object_Iterator_persistor(session, ooId);
                    as_iter = new meta_object_Iterator((meta_object_Iterator_persistor)as_iter_persistor);
                    break;
                case 3:
                    as_iter_persistor = new type_Iterator_persistor(session, ooId);
                    as_iter = new type_Iterator((type_Iterator_persistor)as_iter_persistor);
                    break;
                case 4:
                    as_iter_persistor = new attribute_plus_inherited_Iterator_persistor(session, ooId);
                    as_iter = new attribute_plus_inherited_Iterator((attribute_plus_inherited_Iterator_persistor)as_iter_persistor);
                    break;
                case 5:
                    as_iter_persistor = new base_class_plus_inherited_Iterator_persistor(session, ooId);
                    as_iter = new base_class_plus_inherited_Iterator((base_class_plus_inherited_Iterator_persistor)as_iter_persistor);
                    break;
                default:
                    throw new ObjyRuntimeException("Unknown asIterator Type");
            }

            // set back pointer to public object
            as_iter_persistor.setTarget( as_iter );
            // register persistor
            metaObjects.put(ooId, as_iter_persistor );
        }

        return as_iter_persistor;

    }

    asException_persistor provide_asException(long ooId)
    {
        // The native error code picks the exception class. Codes 15596 to 15598 all give
        // CantAddModule, and codes 15578 to 15582 and 15600 all give DynRelAccessError. Unlisted
        // codes throw ObjyRuntimeException and cache nothing.
        asException_persistor asException_persistor = (asException_persistor)metaObjects.get(ooId);
        if (asException_persistor == null)
        {
            asException asException;
            int code = connection().asException_code(ooId);
            switch ( code )
            {
                case 15596 :
                case 15597 :
                case 15598 :
                    asException_persistor = new CantAddModule_persistor(session, ooId);
                    asException = new CantAddModule((CantAddModule_persistor)asException_persistor);
                    break;
                case 15578 :
                case 15579 :
                case 15580 :
                case 15581 :
                case 15582 :
                    asException_persistor = new DynRelAccessError_persistor(session, ooId);
                    asException = new DynRelAccessError((DynRelAccessError_persistor)asException_persistor);
                    break;
                case 15600 :
                    asException_persistor = new DynRelAccessError_persistor(session, ooId);
                    asException = new DynRelAccessError((DynRelAccessError_persistor)asException_persistor);
                    break;
                case 15551 :
                    asException_persistor = new FailedToFindClassByNumberError_persistor(session, ooId);
                    asException = new FailedToFindClassByNumberError((FailedToFindClassByNumberError_persistor)asException_persistor);
                    break;
                case 15601 :
                    asException_persistor = new FailedToFindClassByNameError_persistor(session, ooId);
                    asException = new FailedToFindClassByNameError((FailedToFindClassByNameError_persistor)asException_persistor);
                    break;
                case 15552 :
                    asException_persistor = new ConstructNumericValueError_persistor(session, ooId);
                    asException = new ConstructNumericValueError((ConstructNumericValueError_persistor)asException_persistor);
                    break;
                case 15553 :
                    asException_persistor = new UnnamedObjectError_persistor(session, ooId);
                    asException = new UnnamedObjectError((UnnamedObjectError_persistor)asException_persistor);
                    break;
                case 15554 :
                    asException_persistor = new AddProposedPropertyErrorHi_persistor(session, ooId);
                    asException = new AddProposedPropertyErrorHi((AddProposedPropertyErrorHi_persistor)asException_persistor);
                    break;
                case 15555 :
                    asException_persistor = new AddProposedPropertyErrorLo_persistor(session, ooId);
                    asException = new AddProposedPropertyErrorLo((AddProposedPropertyErrorLo_persistor)asException_persistor);
                    break;
                case 15556 :
                    asException_persistor = new NonHandleClassObject_persistor(session, ooId);
                    asException = new NonHandleClassObject((NonHandleClassObject_persistor)asException_persistor);
                    break;
                case 15557 :
                    asException_persistor = new ModuleInitError_persistor(session, ooId);
                    asException = new ModuleInitError((ModuleInitError_persistor)asException_persistor);
                    break;
                case 15558 :
                    asException_persistor = new CantFindModule_persistor(session, ooId);
                    asException = new CantFindModule((CantFindModule_persistor)asException_persistor);
                    break;
                case 15559 :
                    asException_persistor = new CantOpenModule_persistor(session, ooId);
                    asException = new CantOpenModule((CantOpenModule_persistor)asException_persistor);
                    break;
                case 15560 :
                    asException_persistor = new FailedToRestartTransaction_persistor(session, ooId);
                    asException = new FailedToRestartTransaction((FailedToRestartTransaction_persistor)asException_persistor);
                    break;
                case 15561 :
                    asException_persistor = new NameAlreadyInModule_persistor(session, ooId);
                    asException = new NameAlreadyInModule((NameAlreadyInModule_persistor)asException_persistor);
                    break;
                case 15562 :
                    asException_persistor = new NameNotInModule_persistor(session, ooId);
                    asException = new NameNotInModule((NameNotInModule_persistor)asException_persistor);
                    break;
                case 15563 :
                    asException_persistor = new NameAlreadyProposedInModule_persistor(session, ooId);
                    asException = new NameAlreadyProposedInModule((NameAlreadyProposedInModule_persistor)asException_persistor);
                    break;
                case 15564 :
                    asException_persistor = new ConvertDeepPositionToInt_persistor(session, ooId);
                    asException = new ConvertDeepPositionToInt((ConvertDeepPositionToInt_persistor)asException_persistor);
                    break;
                case 15565 :
                    asException_persistor = new InvalidHandle_persistor(session, ooId);
                    asException = new InvalidHandle((InvalidHandle_persistor)asException_persistor);
                    break;
                case 15566 :
                    asException_persistor = new AssignToNullMO_persistor(session, ooId);
                    asException = new AssignToNullMO((AssignToNullMO_persistor)asException_persistor);
                    break;
                case 15568 :
                    asException_persistor = new EvolutionError_persistor(session, ooId);
                    asException = new EvolutionError((EvolutionError_persistor)asException_persistor);
                    break;
                case 15569 :
                    asException_persistor = new AttributeTypeError_persistor(session, ooId);
                    asException = new AttributeTypeError((AttributeTypeError_persistor)asException_persistor);
                    break;
                case 15570 :
                    asException_persistor = new ArrayBoundsError_persistor(session, ooId);
                    asException = new ArrayBoundsError((ArrayBoundsError_persistor)asException_persistor);
                    break;
                case 15571 :
                    asException_persistor = new VArrayBoundsError_persistor(session, ooId);
                    asException = new VArrayBoundsError((VArrayBoundsError_persistor)asException_persistor);
                    break;
                case 15572 :
                    asException_persistor = new BasicModifyError_persistor(session, ooId);
                    asException = new BasicModifyError((BasicModifyError_persistor)asException_persistor);
                    break;
                case 15573 :
                    asException_persistor = new DeletedClassObjectDependency_persistor(session, ooId);
                    asException = new DeletedClassObjectDependency((DeletedClassObjectDependency_persistor)asException_persistor);
                    break;
                case 15574 :
                    asException_persistor = new BadProposedVArrayElementType_persistor(session, ooId);
                    asException = new BadProposedVArrayElementType((BadProposedVArrayElementType_persistor)asException_persistor);
                    break;
                case 15575 :
                    asException_persistor = new AddProposedBaseClassError_persistor(session, ooId);
                    asException = new AddProposedBaseClassError((AddProposedBaseClassError_persistor)asException_persistor);
                    break;
                case 15576 :
                    asException_persistor = new InvalidShape_persistor(session, ooId);
                    asException = new InvalidShape((InvalidShape_persistor)asException_persistor);
                    break;
                case 15577 :
                    asException_persistor = new BadVArrayType_persistor(session, ooId);
                    asException = new BadVArrayType((BadVArrayType_persistor)asException_persistor);
                    break;
                case 15583 :
                    asException_persistor = new GetAssocError_persistor(session, ooId);
                    asException = new GetAssocError((GetAssocError_persistor)asException_persistor);
                    break;
                case 15584 :
                    asException_persistor = new SetAssocError_persistor(session, ooId);
                    asException = new SetAssocError((SetAssocError_persistor)asException_persistor);
                    break;
                case 15585 :
                    asException_persistor = new DelAssocError_persistor(session, ooId);
                    asException = new DelAssocError((DelAssocError_persistor)asException_persistor);
                    break;
                case 15586 :
                    asException_persistor = new AddAssocError_persistor(session, ooId);
                    asException = new AddAssocError((AddAssocError_persistor)asException_persistor);
                    break;
                case 15587 :
                    asException_persistor = new SubAssocError_persistor(session, ooId);
                    asException = new SubAssocError((SubAssocError_persistor)asException_persistor);
                    break;
                case 15588 :
                    asException_persistor = new InitItrError_persistor(session, ooId);
                    asException = new InitItrError((InitItrError_persistor)asException_persistor);
                    break;
                case 15589 :
                    asException_persistor = new ProposedBasicAttributeTypeError_persistor(session, ooId);
                    asException = new ProposedBasicAttributeTypeError((ProposedBasicAttributeTypeError_persistor)asException_persistor);
                    break;
                case 15590 :
                    asException_persistor = new ProposeVArrayPersistentError_persistor(session, ooId);
                    asException = new ProposeVArrayPersistentError((ProposeVArrayPersistentError_persistor)asException_persistor);
                    break;
                case 15591 :
                    asException_persistor = new DefaultValueForUnevolvedClass_persistor(session, ooId);
                    asException = new DefaultValueForUnevolvedClass((DefaultValueForUnevolvedClass_persistor)asException_persistor);
                    break;
                case 15592 :
                    asException_persistor = new InheritsFromSelfError_persistor(session, ooId);
                    asException = new InheritsFromSelfError((InheritsFromSelfError_persistor)asException_persistor);
                    break;
                case 15593 :
                    asException_persistor = new NonPersistentClassObject_persistor(session, ooId);
                    asException = new NonPersistentClassObject((NonPersistentClassObject_persistor)asException_persistor);
                    break;
                case 15594 :
                    asException_persistor = new FailedToOpenObject_persistor(session, ooId);
                    asException = new FailedToOpenObject((FailedToOpenObject_persistor)asException_persistor);
                    break;
                case 15595 :
                    asException_persistor = new WrongStringType_persistor(session, ooId);
                    asException = new WrongStringType((WrongStringType_persistor)asException_persistor);
                    break;
                case 15599 :
                    asException_persistor = new AccessDeletedAttribute_persistor(session, ooId);
                    asException = new AccessDeletedAttribute((AccessDeletedAttribute_persistor)asException_persistor);
                    break;
                case 15602 :
                    asException_persistor = new ProposeBadRel_persistor(session, ooId);
                    asException = new ProposeBadRel((ProposeBadRel_persistor)asException_persistor);
                    break;
                case 15603 :
                    asException_persistor = new AttributeOutOfRange_persistor(session, ooId);
                    asException = new AttributeOutOfRange((AttributeOutOfRange_persistor)asException_persistor);
                    break;
                case 15604 :
                    asException_persistor = new FailedToReopenFD_persistor(session, ooId);
                    asException = new FailedToReopenFD((FailedToReopenFD_persistor)asException_persistor);
                    break;
                case 15605 :
                    asException_persistor = new LostNameOfEvolvedClass_persistor(session, ooId);
                    asException = new LostNameOfEvolvedClass((LostNameOfEvolvedClass_persistor)asException_persistor);
                    break;
                case 15606 :
                    asException_persistor = new CantFindRelInverse_persistor(session, ooId);
                    asException = new CantFindRelInverse((CantFindRelInverse_persistor)asException_persistor);
                    break;
                case 15607 :
                    asException_persistor = new AssignToMO_persistor(session, ooId);
                    asException = new AssignToMO((AssignToMO_persistor)asException_persistor);
                    break;
                case 15608 :
                    asException_persistor = new ProposeEvolutionOfInternal_persistor(session, ooId);
                    asException = new ProposeEvolutionOfInternal((ProposeEvolutionOfInternal_persistor)asException_persistor);
                    break;
                case 15609 :
                    asException_persistor = new AccessDenied_persistor(session, ooId);
                    asException = new AccessDenied((AccessDenied_persistor)asException_persistor);
                    break;
                case 15610 :
                    asException_persistor = new StringBoundsError_persistor(session, ooId);
                    asException = new StringBoundsError((StringBoundsError_persistor)asException_persistor);
                    break;
                case 15612 :
                    asException_persistor = new IllegalNumericCompare_persistor(session, ooId);
                    asException = new IllegalNumericCompare((IllegalNumericCompare_persistor)asException_persistor);
                    break;
                case 15613 :
                    asException_persistor = new IllegalNumericConvert_persistor(session, ooId);
                    asException = new IllegalNumericConvert((IllegalNumericConvert_persistor)asException_persistor);
                    break;
                case 15614 :
                    asException_persistor = new InactiveTransactionOpen_persistor(session, ooId);
                    asException = new InactiveTransactionOpen((InactiveTransactionOpen_persistor)asException_persistor);
                    break;
                case 15615 :
                    asException_persistor = new NotOptimizedStringType_persistor(session, ooId);
                    asException = new NotOptimizedStringType((NotOptimizedStringType_persistor)asException_persistor);
                    break;
                case 15616 :
                    asException_persistor = new WrongCategoryOfNewObject_persistor(session, ooId);
                    asException = new WrongCategoryOfNewObject((WrongCategoryOfNewObject_persistor)asException_persistor);
                    break;
                case 15617 :
                    asException_persistor = new ProposeEvolAndVers_persistor(session, ooId);
                    asException = new ProposeEvolAndVers((ProposeEvolAndVers_persistor)asException_persistor);
                    break;
                case 15618 :
                    asException_persistor = new ProposeDynShortRel_persistor(session, ooId);
                    asException = new ProposeDynShortRel((ProposeDynShortRel_persistor)asException_persistor);
                    break;
                case 15619 :
                    asException_persistor = new FailedToFindMemberByNameError_persistor(session, ooId);
                    asException = new FailedToFindMemberByNameError((FailedToFindMemberByNameError_persistor)asException_persistor);
                    break;
                case 15620 :
                    asException_persistor = new FailedToCreatePersistentObject_persistor(session, ooId);
                    asException = new FailedToCreatePersistentObject((FailedToCreatePersistentObject_persistor)asException_persistor);
                    break;
                case 15621 :
                    asException_persistor = new IllegalCategoryOfClassObject_persistor(session, ooId);
                    asException = new IllegalCategoryOfClassObject((IllegalCategoryOfClassObject_persistor)asException_persistor);
                    break;
                case 15622 :
                    asException_persistor = new AlreadyProposedInClass_persistor(session, ooId);
                    asException = new AlreadyProposedInClass((AlreadyProposedInClass_persistor)asException_persistor);
                    break;
                default:
                    throw new ObjyRuntimeException("Unknown asException Type");
            }

            // set back pointer to public object
            asException_persistor.setTarget( asException );
            // register persistor
            metaObjects.put(ooId, asException_persistor );
        }

        return asException_persistor;

    }
    // private methods

    private long getConnIdFor(ooId oid, boolean fetch)
    {
        // The fetch flag is passed through unchanged. objectFrom uses true and the class-object
        // factories use false.
        return connection().ooObj_getConnIdFor(oid, fetch);
    }

    private boolean isContainerType(long typeNumber)
    {
        return connection().ooObj_isContainerType(typeNumber);
    }

    private ExternalInterface connection()
    {
        // Asks the session for its connection on every call rather than keeping a copy.
        return session.connection();
    }

    /**
     * This method creates a persistor for the given target object, based on the
     * shape number of its class.  A specific persistor (subclass of ooObjPersistor)
     * is created if the target class is a collection type.
     */
    private ooObjPersistor createCorrectInstance(Object target, ooObjPersistor near, int category, int hints)
    {
        // The shape number of the target's class selects a collection persistor. Only the default
        // generic persistor receives hints, and the collection persistors are given none.
        PersistentClassInfo classInfo = session.providePersistentClassInfo(target.getClass());

        switch( (int) classInfo.getShapeNumber() )
        {
        case 4001:
            return new ooMapPersistor(target,near,classInfo, category);
        case 4017:
            return new ooSetPersistor(target,near,classInfo, category);
        case 4018:
            return new ooTreeMapPersistor(target,near,classInfo, category);
        case 4020:
            return new ooTreeListPersistor(target,near,classInfo, category);
        case 4025:
            return new ooHashSetPersistor(target,near,classInfo, category);
        case 4028:
            return new ooHashMapPersistor(target,near,classInfo, category);
        case 4033:
            return new ooHashSetXPersistor(target,near,classInfo, category);
        case 4034:
            return new ooHashMapXPersistor(target,near,classInfo, category);
        case 4040:
            return new ooTreeSetXPersistor(target,near,classInfo, category);
        case 4042:
            return new ooTreeMapXPersistor(target,near,classInfo, category);
        case 4047:
            return new ooTreeListXPersistor(target,near,classInfo, category);
        default:
            return new ooObjPersistor(target,near,classInfo, category, hints);
        }
    }

    /**
     * This method creates and registers a specific persistor (a subclass of
     * ooObjPersistor) for a connectionId and type number.  A type number of 0
     * is looked up from the connection.
     */
    private ooObjPersistor createCorrectInstance(long connId, long typeN)
    {
        // A type number of 0 is replaced by the native lookup, which throws for an unknown object.
        // Container types are tested before the switch, and every branch registers its persistor
        // in objsAndConts, overwriting any older entry.
        if (typeN == 0)
            typeN = getTypeNFor(connId);
        
        
        if (isContainerType(typeN))
        {
            return register(connId, new ooContObjPersistor(session, connId, typeN));

        }
        else  // not a container
        {
            switch( (int) typeN )
            {
            case 4001:
                return register(connId, new ooMapPersistor(session, connId));
            case 4017:
                return register(connId, new ooSetPersistor(session, connId));
            case 4018:
                return register(connId, new ooTreeMapPersistor(session, connId));
            case 4020:
                return register(connId, new ooTreeListPersistor(session, connId));
            case 4025:
                return register(connId, new ooHashSetPersistor(session, connId));
            case 4028:
                return register(connId, new ooHashMapPersistor(session, connId));
            case 4033:
                return register(connId, new ooHashSetXPersistor(session, connId));
            case 4034:
                return register(connId, new ooHashMapXPersistor(session, connId));
            case 4040:
                return register(connId, new ooTreeSetXPersistor(session, connId));
            case 4042:
                return register(connId, new ooTreeMapXPersistor(session, connId));
            case 4047:
                return register(connId, new ooTreeListXPersistor(session, connId));
            case 4100:
                return register(connId, new ooKeyField(session, connId));
            case 4102:
                return register(connId, new ooKeyDesc(session, connId));
            default:
                return register(connId, new ooObjPersistor(session, connId, typeN));
            }
        }
    }

    private ooObjPersistor scanCreateCorrectInstance(long connId)
    {
        // Always asks the native side for the type. The two key-descriptor types throw
        // JavaClassNotFoundException here, while createCorrectInstance builds ooKeyField and
        // ooKeyDesc for them.
        long typeN = getTypeNFor(connId);
        if (isContainerType(typeN))
        {
            return register(connId, new ooContObjPersistor(session, connId, typeN));
        }
        else
        {
            switch( (int) typeN )
            {
            case 4001:
                return register(connId, new ooMapPersistor(session, connId));
            case 4017:
                return register(connId, new ooSetPersistor(session, connId));
            case 4018:
                return register(connId, new ooTreeMapPersistor(session, connId));
            case 4020:
                return register(connId, new ooTreeListPersistor(session, connId));
            case 4025:
                return register(connId, new ooHashSetPersistor(session, connId));
            case 4028:
                return register(connId, new ooHashMapPersistor(session, connId));
            case 4033:
                return register(connId, new ooHashSetXPersistor(session, connId));
            case 4034:
                return register(connId, new ooHashMapXPersistor(session, connId));
            case 4040:
                return register(connId, new ooTreeSetXPersistor(session, connId));
            case 4042:
                return register(connId, new ooTreeMapXPersistor(session, connId));
            case 4047:
                return register(connId, new ooTreeListXPersistor(session, connId));
            case 4100:
                throw new JavaClassNotFoundException("Class ooKeyField not found","ooKeyField");
            case 4102:
                throw new JavaClassNotFoundException("Class ooKeyDesc not found","ooKeyDesc");
            default:
                return register(connId, new ooObjPersistor(session, connId, typeN));
            }
        }
    }
    private long getTypeNFor(long connId)
    {
        // A type number of 0 from the native side is turned into ObjectNotFoundException, so
        // callers always get a nonzero type.
        long typeN = connection().ooObj_typeN(connId);
        if (typeN == 0)
            throw new ObjectNotFoundException("Invalid object reference ");
        return typeN;
    }





    /** Container registry.
     */

    private ooContObjPersistor registerNewContainer(ooContObjPersistor contObj)
    {
        // Adds nothing beyond addNewObject; it returns the persistor with its container type,
        // saving callers a cast.
        addNewObject(contObj);
    
        return contObj;
    }

    private ooObjPersistor addNewObject(ooObjPersistor objPers)
    {
        // The dirty-set add may run an auto-flush before the persistor is cached. The cache key is
        // the persistor's connection id at this moment, which updateMovedObjectLists re-keys after
        // a move.
        newObjects.addElement(objPers);
        addToDirtyList(objPers);
        objsAndConts.put(objPers.connectionId(), objPers);
        objPers.setCallDeactivate();
        return objPers;
    }

    private long findDB(String name)
    { long internal_ooFD = session.fdConnectionId();
      // Looks the name up in the session's native directory and returns -1 when it is absent.
      return connection().ooFDObj_hasDB(internal_ooFD, name);
      
    }

    private long findDB(int number)
    { long internal_ooFD = session.fdConnectionId();
      // Number-based variant with the same -1 convention.
      return connection().ooFDObj_hasDB(internal_ooFD, number);
        
    }

    private long findAP(String name)
    { long internal_ooFD = session.fdConnectionId();
      // Returns -1 when no AP of that name exists.
      return connection().ooFDObj_hasAP(internal_ooFD, name);
       
    }

    private void register(ooDBObjPersistor db)
    {
        // Keyed by the persistor's current connection id; a later register with the same id
        // replaces the entry.
        dbs.put(db.connectionId(), db);
    }

    private void register(ooAPObjPersistor ap)
    {
        aps.put(ap.connectionId(), ap);
    }

    private ooObjPersistor register(long conId, ooObjPersistor objPers)
    {
        // Overwrites any persistor already cached under conId, which is how a stale persistor is
        // replaced in provideObjOrCont.
        objsAndConts.put(conId, objPers);
        return objPers;
    }

    private void removeAP(long connId )
    {
        aps.remove(connId);
    }

    private void removeContainer(ooObjPersistor cont)
    {
        // Despite the name it removes any persistor from the dirty set, newObjects, the cache and,
        // when flagged, the deactivate list, but it leaves newCopyObjects alone.
        dirtyObjsAndConts.remove(cont);
        newObjects.remove(cont);
        objsAndConts.remove(cont.connectionId());
        if (callDeactivate(cont))
            deactivateList.remove(cont);
    }

    private void smartlyRemoveObject(ooObjPersistor obj)
    {
        // Containers take the shorter removal. Other persistors are also dropped from
        // newCopyObjects.
        if (obj.isContainer())
        {
            removeContainer(obj);
        }
        else
        {
            removeObject(obj);
        }
    }

    private void nullAllReferences()
    {
        // The relationship managers, meta objects and class-object pool are left in place, which
        // is why terminate can still drain the pool after this.
        dbs = null;
        aps = null;
        newDBs = null;
        newAPs = null;
        newObjects = null;
        newCopyObjects = null;
        movedObjects = null;
        objsAndConts = null;
        dirtyObjsAndConts = null;
        objToConnectionId = null;
        connectionIdToObj = null;
        movedRefs = null;
        deactivateList = null;
        sessionData = null;
        transientRelationships = null;
        containersFetched = null;
    }

    boolean callDeactivate(ooObjPersistor objPers)
    {
        // Reads the persistor's own flag. addNewObject sets it and the move and removal code
        // consults it.
        return objPers.callDeactivate();
    }

    void addToDeactivateList(ooObjPersistor objPers)
    {
        // The contains check keeps a persistor from being listed twice.
        if (!deactivateList.contains(objPers))
            deactivateList.addElement(objPers);
    }
    
    // Transient relationships are kept in chained lists, keyed by the product
    // of the hash codes of owner and partner.
    void persistTransientRelationships(Object cluster,com.dorvevik.db.app.ClusterReason reason)
    {
        // The current chain heads are copied into a list first. Then clustering is requested for
        // any owner or partner that still has no persistor, and the table is emptied.
        Vector activeList = new Vector(10);
        Enumeration en = transientRelationships.elements();
        while(en.hasMoreElements())
        {
            activeList.add(en.nextElement());
        }
        
    	for(int i=0; i <activeList.size() ; i++ )
        {
            TransientRelationship rel = (TransientRelationship)activeList.get(i);
            Persistent owner,partner;
            owner = (Persistent) rel.getOwner();
            partner = (Persistent) rel.getPartner();
            if(owner.getPersistor() == null)
                session.requestCluster(cluster,reason,owner,false);
            if(partner.getPersistor() == null)
                session.requestCluster(cluster,reason,partner,false);
        }
        
        transientRelationships.clear();
    }
    
    
    Object markTransientRelationship(Persistent owner, Object partner, int refNum)
    {
        // The key is an int product, so swapping owner and partner gives the same key.
        // TransientRelationship.equals likewise treats swapped pairs as equal.
        long key = owner.hashCode()*partner.hashCode();
        TransientRelationship newRel = new TransientRelationship(owner, partner, refNum);
        TransientRelationship walkRel,prevRel;
        // An empty slot gets the new node as head. Otherwise the chain is walked, null is returned
        // when an equal relationship in either orientation already exists, and the node is
        // appended at the tail.
        if (transientRelationships.get(key) == null)
            transientRelationships.put(key, newRel);
        else
        {
            prevRel = null;
            walkRel = (TransientRelationship)transientRelationships.get(key);
            TransientRelationship rel = new TransientRelationship(owner, partner, refNum);
            if(walkRel.equals(rel))
                return null;
            while(walkRel != null)
            {
                prevRel = walkRel;
                walkRel = walkRel.getNext();
                // Now check for duplicate
                if(walkRel != null &&
                        walkRel.equals(rel))
                    return null;
            }
            // Add new relationship to list
            prevRel.setNext(newRel);            
        }
        return newRel;
    }
    
    
    void unMarkTransientRelationship(Persistent owner, Object partner, int refNum)
    {
        // The chain is removed from the table, the first node with a matching refNum is unlinked
        // (owner and partner are not compared), and what remains is put back. For A(1)→B(2)→C(3),
        // refNum 2 leaves A→C and refNum 1 makes B the head.
        if (owner == null | partner == null)
            return;
        // remove the relationship with this refNum from the list
        long key = owner.hashCode()*partner.hashCode();
        TransientRelationship prevRel,walkRel;
        prevRel = null;
        walkRel = (TransientRelationship)transientRelationships.get(key);
        TransientRelationship headRel = walkRel;
        transientRelationships.remove(key);
        
        if (walkRel == null)
            return;
        while (walkRel != null)
        {
            if (walkRel.getAssocNum() == refNum) // Found it!
            {
                if(prevRel != null)
                    prevRel.setNext(walkRel.getNext());
                else
                    headRel = walkRel.getNext();
                walkRel.setNext(null);
                break;
            }
            else
            {
                prevRel = walkRel;
                walkRel = walkRel.getNext();
            }
        }
        if(headRel != null)
            transientRelationships.put(key,headRel); // might not be anything left!
    }
    
    boolean existingTransientRelationship(Persistent owner, Object partner, int refNum)
    {
        // A refNum of -1 or a null owner or partner reports false without a lookup. Otherwise the
        // chain is scanned with the orientation-insensitive equals.
        if (owner == null | partner == null | refNum == -1)
            return false;
        long key = owner.hashCode()*partner.hashCode();
        TransientRelationship walkRel = (TransientRelationship)transientRelationships.get(key);
        TransientRelationship rel = new TransientRelationship(owner, partner,refNum);
        if (walkRel == null)
            return false; // nothing there
        // check for duplicate
        while(walkRel != null)
        {
            if (walkRel.equals(rel))
                return true;
            walkRel = walkRel.getNext();
        }
        return false;        
    }
    
    

    // debugging // testing
    public void test_printAllTables()
    {
        // The table counts are printed while the session monitor is held, and the finally block
        // releases it even if printing fails. The objsAndConts listing runs after the unlock.
        try {

            // lock the Session
            session.lockMonitor();
            int objCount = 0;
            int nullCount = 0;
            session.getOut().println("\n**Print All Object Manager Tables**");
            session.getOut().println(" Listing newObjects ...");
            ooObjPersistor objPers;
            {
                Enumeration en = newObjects.elements();
                while ((objPers = (ooObjPersistor)en.nextElement()) != null)
                    if (objPers != null)
                        objCount++;
                    else
                        nullCount++;
            }
            session.getOut().println("   objCount = " + objCount);
            session.getOut().println("   nullCount = " + nullCount);

            objCount = 0;
            nullCount = 0;

            session.getOut().println(" Listing dirtyObjsAndConts ...");
            {
                Enumeration en = dirtyObjsAndConts.elements();
                while (en.hasMoreElements()) {
                    objPers = (ooObjPersistor)en.nextElement();
                    if (objPers != null)
                        objCount++;
                    else
                        nullCount++;
                }
            }
            session.getOut().println("   objCount = " + objCount);
            session.getOut().println("   nullCount = " + nullCount);

            objCount = 0;
            nullCount = 0;

            session.getOut().println(" Listing connectionIdToObj ...\n");
            {
                objPers = null;
                Object value;
                Enumeration en = connectionIdToObj.elements();
                while (en.hasMoreElements()) {
                    value = en.nextElement();
                    if (value != null) {
                        objCount++;
                        session.getOut().println("  " + value.toString());
                    }
                    else
                        nullCount++;
                }
            }
            session.getOut().println("   objCount = " + objCount);
            session.getOut().println("   nullCount = " + nullCount);

            objCount = 0;
            nullCount = 0;

            session.getOut().println(" Listing movedRefs ...");
            {
                Enumeration en = movedRefs.elements();
                while (en.hasMoreElements()) {
                    Object value = en.nextElement();
                    if (value != null)
                        objCount++;
                    else
                        nullCount++;
                }
            }
            session.getOut().println("   objCount = " + objCount);
            session.getOut().println("   nullCount = " + nullCount);

            session.getOut().println("** End of Listing **\n");
        }
        finally {

            session.unlockMonitor();
        }

        session.getOut().println("ObjsAndConts");
        session.getOut().println("------------");
        ooObjPersistor obj;
        Enumeration en = objsAndConts.elements();
        while ((obj = (ooObjPersistor)en.nextElement()) != null) {
            String show = "";
            if (obj.isContainer())
                session.getOut().println("<" + ((ooContObjPersistor)obj).getName() + ">: " +  show + " oid: " + obj.getOid().getStoreString());
            else
                session.getOut().println(obj + "//" + obj.getTarget() + " oid: " + obj.getOid().getStoreString());
        }

    }

    void dumpObjsAndConts (String label, long OID)
    {

        // Prints the id in decimal and hex, then every cached persistor with its hex id and oid,
        // naming containers by their container name.
        session.getOut().println(label + "   id:"+OID + " asHex: " + Long.toHexString(OID));
        session.getOut().println("------------------------------------------");
        ooObjPersistor obj;
        Enumeration en = objsAndConts.elements();
        String conId;
        while ((obj = (ooObjPersistor)en.nextElement()) != null) {
            conId = Long.toHexString(obj.connectionId());
            if (obj.isContainer())
                session.getOut().println("<" + ((ooContObjPersistor)obj).getName() + ">: " + conId + " oid: " + obj.getOid().getStoreString());
            else
                session.getOut().println("object connId: " + conId + " oid: " + obj.getOid().getStoreString());
        }
    }
    
    public void printCountsForAllTables()
    {
        // Prints the size of each table for diagnostics.
        session.getOut().println(">>> All OM Tables:");
        session.getOut().println("      dbs: " + dbs.size());
        session.getOut().println("      newObjects: " + newObjects.size());
        session.getOut().println("      newCopyObjects: " + newCopyObjects.size());
        session.getOut().println("      movedObjects: " + movedObjects.size());
        session.getOut().println("      objsAndConts: " + objsAndConts.size());

        int count = 0;
        // The dirty list is counted by enumeration because the field's DirtyList type is not used
        // for size here.
        Enumeration en = dirtyObjsAndConts.elements();
        while (en.hasMoreElements()) {
            count++;
            en.nextElement();
        }
        session.getOut().println("      dirtyObjsAndConts: " + count);

        session.getOut().println("      cachedRelManagers: " + cachedRelManagers.size());
        session.getOut().println("      connectionIdToObj: " + connectionIdToObj.size());
        session.getOut().println("      objToConnectionId: " + objToConnectionId.size());
        session.getOut().println("      movedRefs: " + movedRefs.size());

    }


    /**
     * Node in a transient-relationship chain, linked through next. Its equals takes a
     * TransientRelationship, so it overloads rather than overrides Object.equals and is used only
     * by explicit calls in this class.
     */
    class TransientRelationship
    {
      private Object owner;
      private Object partner;
      private int assocNum;
       private TransientRelationship next;
      
        TransientRelationship(Object owner, Object partner, int assocNum)
        {
            this.owner = owner;
            this.partner = partner;
            this.assocNum = assocNum;
        }
        
        void setNext(TransientRelationship next)
        {
          this.next = next;
        }
        
        TransientRelationship getNext()
        {
          return next;
        }
        
        Object getOwner()
        {
          return owner;
        }
        Object getPartner()
        {
          return partner;
        }
        int getAssocNum()
        {
          return assocNum;
        }
        
        boolean equals(TransientRelationship relationship)
        {
          // Owner and partner are compared by identity in both orientations, with the same
          // association number. For example, (a, b, 3) equals (b, a, 3) but not (a, b, 4).
          if(relationship.getOwner() == owner &&
             relationship.getPartner() == partner &&
             relationship.getAssocNum() == assocNum)
          {
	           return true;
          }
          else if(relationship.getOwner() == partner &&
        		  relationship.getPartner() == owner &&
        		  relationship.getAssocNum() == assocNum)
          {
	           return true;
          }	
          return false;
        }
    }
    
    public void addToAsjPool(Class_Object_persistor p)
    {
    	// When the pool is at or above the limit, one oldest entry is removed and deactivated
    	// before the add. With the default 1000, the 1001st add evicts the first. After the limit
    	// is lowered, each add still evicts only one entry.
    	if (classObjectPool.size() >= classObjectPoolSize) {
    		Class_Object_persistor element = classObjectPool.poll();
    		if (null != element)
    			element.deactivate();
    	}
    	classObjectPool.add(p);
    }
    
    public void setClassObjectPoolSize(int poolSize) {
        // Zero and negative sizes are ignored, and a smaller limit does not evict anything until
        // the next add.
        if (poolSize > 0) {
            classObjectPoolSize = poolSize;
        }
    }
    
    public int getClassObjectPoolSize() {
        return classObjectPoolSize;
    }
    
}
