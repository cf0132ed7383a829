/*
 * Stores one long in a per-database container. integerValue() reuses an existing object that holds
 * the same number and creates a new one only when the scan finds none.
 */
package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

class IntegerValue extends MapValueBase
{	
	private static final String INTEGER_CONTAINER = getContainerName(IntegerValue.class);
	
	private long value;

	public long getValue() {
		return transactionWrapped(new Callable<Long>(){

			@Override
			public Long call() throws Exception {
				fetch();
				return value;
			}}).longValue();
	}

	public void setValue(final long fValue) {
		transactionWrapped(new Runnable(){

			@Override
			public void run() {
				markModified();
				value = fValue;				
			}
			
		});
	}
	
	@Override
	public Object getObjectValue()
	{
		return getValue();
	}
	
	public static IntegerValue integerValue(final Long value, final ooMap scope)
	{
		DataContext c = DataContext.getContextForSession(scope.getSession());
        
		return transactionWrappedStatic(c, new Callable<IntegerValue>(){

			@SuppressWarnings("unchecked")
			@Override
			public IntegerValue call() throws Exception {
				ooDBObj scopeDB = scope.getContainer().getDB();
				
				// Expects IntegerValue_Container to exist already; mapValueForIntegerValue creates
				// it before calling here.
				ooContObj contObj = scopeDB.lookupContainer(INTEGER_CONTAINER);
	        	// For a value of 42 the scan predicate is "value == 42", and the first match is
	        	// returned.
	        	Iterator<IntegerValue> itr = contObj.scan("solvelor.IntegerValue", "value == " + value);
	        	if (itr.hasNext())
	        	{
	        		return itr.next();
	        	}
	        	else
	        	{
	        		IntegerValue v = new IntegerValue();
	        		// The new object is clustered into the container before setValue runs, so the
	        		// value is written to an object already placed there.
	        		contObj.cluster(v);
	                v.setValue(value);
	                return v;
	        	}
			}
			
		});
	}

}
