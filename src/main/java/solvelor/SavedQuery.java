/*
 * Stores a named query as a persistent entity: a predicate string, a result type name, a
 * synchronization flag and an optional serialized expression tree. The static insertSavedQuery
 * factories call the constructors, which set every field through its setter; the form without a
 * tree passes null. Each getter runs inside transactionWrapped and calls fetch() before reading
 * its field. Each setter runs markModified() before assigning, so the change is recorded with the
 * entity.
 */
package solvelor;

import com.dorvevik.db.app.ooObj;

import java.util.concurrent.Callable;

/**
 * Represents a saved query in the Solvelor data model. This may be used to store queries for later
 * use in other programming environments and may be used for synchronization of data subsets with
 * the Solvelor repository.
 *
 *
 */
public class SavedQuery extends AnnotatableEntityBase {
    private String name;
    private String predicateString;
    /**
     * Holds the value exposed as the result type by getResultType and setResultType.
     */
    private String entityClassName;
    /**
     * Holds the flag read by isSynchronizationQuery and written by setIsSynchronizationQuery.
     */
    private boolean active;
    /**
     * Stays null when the query is created through the overloads that take no tree.
     */
    private byte[] expressionTree;

    /**
     * Creates a query with no expression tree, going through the six-argument constructor, which
     * passes null for the tree.
     */
    protected static SavedQuery insertSavedQuery(final ooObj scope,
                                                 final User owner,
                                                 final String name,
                                                 final String resultType,
                                                 final String predicate,
                                                 final boolean sync) {
        return new SavedQuery(scope, owner, name, resultType, predicate, sync);
    }

    protected static SavedQuery insertSavedQuery(final ooObj scope,
                                                 final User owner,
                                                 final String name,
                                                 final String resultType,
                                                 final String predicate,
                                                 final byte[] serializedExpTree,
                                                 final boolean sync) {
        return new SavedQuery(scope, owner, name, resultType, predicate, serializedExpTree, sync);
    }

    /**
     * Delegates to the full constructor with a null tree, so the stored tree is null until
     * setExpressionTree is called.
     */
    protected SavedQuery(final ooObj scope,
                         final User owner,
                         final String name,
                         final String queryResultType,
                         final String predicate,
                         final boolean sync) {
        this(scope, owner, name, queryResultType, predicate, null, sync);
    }

    protected SavedQuery(final ooObj scope,
                         final User owner,
                         final String name,
                         final String queryResultType,
                         final String predicate,
                         final byte[] expTree,
                         final boolean sync) {
        // The superclass constructor runs first, so each setter below marks an entity that already
        // has its scope and owner.
        super(scope, owner);
        setName(name);
        setResultType(queryResultType);
        setIsSynchronizationQuery(sync);
        setPredicateString(predicate);
        setExpressionTree(expTree);
    }

    /**
     * Database constructor
     */
    private SavedQuery() {
    }

    public String getName() {
        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch();
                return name;
            }
        });
    }

    public void setName(final String value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                name = value;
            }
        });
    }

    public String getPredicateString() {
        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch();
                return predicateString;
            }
        });
    }

    void setPredicateString(final String value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                predicateString = value;
            }
        });
    }

    public boolean isSynchronizationQuery() {
            // The Callable returns a boxed Boolean, which is unboxed to the primitive boolean when
            // this method returns.
            return this.<Boolean>transactionWrapped(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    fetch();
                    return active;
                }
            });
    }

    public void setIsSynchronizationQuery(final boolean isSynchronizationQuery) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                active = isSynchronizationQuery;
            }
        });
    }

    public String getResultType() {
        return transactionWrapped(new Callable<String>() {
            public String call() throws Exception {
                fetch();
                return entityClassName;
            }
        });
    }

    public void setResultType(final String value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                entityClassName = value;
            }
        });
    }

    @Override
    public String toString() {
        return super.toString() + "Name: " + getName() + "Predicate: " + getPredicateString() + "\n";
    }

    @Override
    public ValidationResult validate() {
        final ValidationResult m = super.validate();

        // An empty name is reported as well as a null one.
        if (getName() == null || getName().isEmpty())
            m.put("Name", getName());

        // Only null is reported for the predicate, so an empty predicate string passes validation.
        if (getPredicateString() == null)
            m.put("Predicate string", getPredicateString());

        // The result type must be non-null and non-empty; the expression tree is not checked, so a
        // query without one still validates.
        if (getResultType() == null || getResultType().isEmpty())
            m.put("Result type", getResultType());

        return m;
    }

    byte[] getExpressionTreeData() {
        return transactionWrapped(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                fetch();
                return expressionTree;
            }
        });
    }

    /**
     * Accepts null, which is the value the constructors pass when no tree is given.
     */
    void setExpressionTree (final byte[] value) {
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                expressionTree = value;
            }
        });
    }

    /**
     * Makes the package-private getExpressionTreeData available to public callers and returns
     * whatever that method returns, including null when no tree was stored.
     */
    public byte[] getSerializedData() { return getExpressionTreeData(); }
}
