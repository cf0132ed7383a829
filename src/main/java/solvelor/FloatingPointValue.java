/*
 * Persistent wrapper for a single double used as a map value, shared so that each database keeps
 * one object per distinct value. floatingPointValue looks for an existing object with the same
 * value in the float container of the scope map's database. It returns that object if found;
 * otherwise it clusters a new one into the container and stores the value. getObjectValue boxes
 * the double, which is how the non-finite search compares values.
 */
package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

class FloatingPointValue extends MapValueBase {
    /**
     * Container name derived from the class by getContainerName; floatingPointValue looks this
     * container up and does not create it.
     */
    private static final String FLOAT_CONTAINER = getContainerName(FloatingPointValue.class);

    // Attributes
    private double value;

    public double getValue() {
        return transactionWrapped(new Callable<Double>() {
            public Double call() throws Exception {
                fetch();
                return FloatingPointValue.this.value;
            }
        });
    }

    public void setValue(final double theValue) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                value = theValue;
            }
        });
    }

    @Override
    public Object getObjectValue() {
        return getValue();
    }

    /**
     * Runs in a transaction on the context of the scope map's session, so the value ends up in the
     * same database as the map.
     */
    static FloatingPointValue floatingPointValue(final Double value, final ooMap scope) {
        DataContext c = DataContext.getContextForSession(scope.getSession());
        return transactionWrappedStatic(c, new Callable<FloatingPointValue>() {
            public FloatingPointValue call() throws Exception {
                ooDBObj scopeDB = scope.getContainer().getDB();
                ooContObj contObj = scopeDB.lookupContainer(FloatingPointValue.FLOAT_CONTAINER);

                // Double.equals treats NaN as equal to NaN, unlike ==, so the full scan can find
                // an existing NaN or infinite value.
                if (value.isInfinite() || value.isNaN()) {
                    // infinite and NaN values are not matched by a predicate scan;
                    // manually iterate through the objs and compare
                    Iterator<FloatingPointValue> itr = contObj.scan(FloatingPointValue.class.getName());
                    while (itr.hasNext()) {
                        FloatingPointValue v = itr.next();
                        if (v.getObjectValue().equals(value)) {
                            return v;
                        }
                    }
                } else {
                    // The predicate is built from the value's string form, for example 2.5 gives
                    // "value == 2.5"; only the first match is returned.
                    Iterator<FloatingPointValue> itr = contObj.scan(FloatingPointValue.class.getName(), "value == " + value);
                    if (itr.hasNext())
                        return itr.next();
                }

                FloatingPointValue v = new FloatingPointValue();
                contObj.cluster(v);
                v.setValue(value);

                return v;
            }
        });
    }

}
