/*
 * Stores a string as a persistent value object and keeps one shared record per distinct string
 * within a database. stringValue scans the database's StringValue container for a record with the
 * same value and returns it. Only when none matches does it create and cluster a new record.
 * getObjectValue exposes the string through the MapValueBase contract.
 */
package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * String value implementation
 */
class StringValue extends MapValueBase {

    /**
     * Name of the container holding every StringValue, computed once from the class by
     * getContainerName.
     */
    private static final String STRING_CONTAINER=getContainerName(StringValue.class);

    private String value;

    public String getValue() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return value;
            }
        });
    }

    public void setValue(String newValue){
        transactionWrapped(new Runnable() {
            @Override
            public void run() {
                markModified();
                value = newValue;
            }
        });

    }

    @Override
    public Object getObjectValue() {
        return getValue();
    }

    /**
     * Quotes the string for the scan predicate, escaping backslashes before single quotes; a null
     * string becomes the literal 'null'.
     */
    static String predicateLiteral(String value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    static StringValue stringValue(String value, final ooMap scope) {
        DataContext ctx=DataContext.getContextForSession(scope.getSession());
        return transactionWrappedStatic(ctx, new Callable<StringValue>() {
            @Override
            public StringValue call() throws Exception {
                DataContext.getContextForSession(scope.getSession());
                ooDBObj scopeDB=scope.getContainer().getDB();
                // Looks up the container in the scope's database rather than the scope's own
                // container, so equal strings stored under different maps resolve to the same
                // record.
                ooContObj contObj = scopeDB.lookupContainer(STRING_CONTAINER);
                Iterator<StringValue> itr = contObj.scan(StringValue.class.getName(), "value == " + predicateLiteral(value));
                if (itr.hasNext()) {
                    return itr.next();
                } else {
                    // When no match exists, the new record is clustered into the same container
                    // the scan searched, so later lookups for this string find it.
                    StringValue v = new StringValue();
                    contObj.cluster(v);
                    v.setValue(value);
                    return v;
                }
            }

        });
    }
}
