/*
 * Wraps a reference to an EntityBase as a map value, held through a one-to-one relationship.
 * refValue reuses an existing wrapper for the same entity in the map's database, or creates one in
 * the container named REF_CONTAINER. Through that method, an entity therefore gets one wrapper per
 * database. getObjectValue and setValue run in transactions and read or replace the relationship.
 */
package solvelor;

import com.dorvevik.db.app.OneToOne;
import com.dorvevik.db.app.ToOneRelationship;
import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

class ooRefValue extends MapValueBase {
    private static final String REF_CONTAINER = getContainerName(ooRefValue.class);

    private static OneToOne value_Relationship() {
        return new OneToOne("value", "solvelor.EntityBase", null, (byte) 3, (byte) 3, false, false, (byte) 0);
    }

    private ToOneRelationship value;

    private ToOneRelationship getValueRelationship() {
        fetch();
        return value;
    }

    @Override
    public Object getObjectValue() {
        return transactionWrapped(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Returns null when no entity has been linked yet, rather than calling get on an
                // empty relationship.
                if (!getValueRelationship().exists()) {
                    return null;
                }
                return getValueRelationship().get();
            }
        });
    }

    void setValue(final EntityBase newValue) {
        transactionWrapped(new Runnable() {
            public void run() {
                // A one-to-one relationship holds one target, so any existing link is cleared
                // before the new one is formed.
                if (getValueRelationship().exists()) {
                    getValueRelationship().clear();
                }
                getValueRelationship().form(newValue);
            }
        });
    }

    /**
     * Returns the existing reference value for the given entity in the scope's database,
     * or creates and clusters a new one there.
     *
     * @param value
     * @param scope
     */
    static ooRefValue refValue(final EntityBase value, final ooMap scope) {
        // The transaction context comes from the map's session, so the scan and any creation run
        // in the same session as the map.
        DataContext c = DataContext.getContextForSession(scope.getSession());
        return transactionWrappedStatic(c, new Callable<ooRefValue>() {
            public ooRefValue call() throws Exception {
                ooDBObj scopeDB = scope.getContainer().getDB();
                ooContObj contObj = scopeDB.lookupContainer(REF_CONTAINER);
                Iterator<ooRefValue> itr = contObj.scan(ooRefValue.class.getCanonicalName());
                while (itr.hasNext()) {
                    ooRefValue v = itr.next();
                    // Matches by object identity (==), not equals, and the scan is linear over
                    // every ooRefValue in the container.
                    if (v.getObjectValue() == value) {
                        return v;
                    }
                }
                // With no match, a new wrapper is clustered into the same container so later scans
                // find it.
                ooRefValue v = new ooRefValue();
                contObj.cluster(v);
                v.setValue(value);
                return v;
            }
        });
    }
}
