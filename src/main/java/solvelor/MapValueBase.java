/*
 * Converts plain Java values into stored value objects for stored maps. mapValueForValue() picks a
 * value class from the runtime type. Each per-type helper first makes sure that class's container
 * and index exist in the map's database, then calls the class's own factory. Subclasses supply
 * getObjectValue() and inherit transaction helpers that begin a transaction, run a block and
 * always commit.
 */
package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.app.ooObj;
import com.dorvevik.db.util.ooMap;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

abstract class MapValueBase extends ooObj
{
	/**
	 * Lists the value classes whose containers get an index on their value field when the
	 * container is created.
	 */
	static HashSet<Class> indexedContainers = new HashSet<Class>(Arrays.asList(new Class[] { FloatingPointValue.class, StringValue.class, IntegerValue.class }));
	
	protected abstract Object getObjectValue();

	/**
	 * scope is checked before value, so a null scope throws even when the value is null. Types not
	 * listed return null; a Short, for example, matches no branch. Float and Double widen to
	 * double, Integer and Long widen to long, and a Character becomes a one-character string.
	 */
	static MapValueBase mapValueForValue(Object value, ooMap scope) {
		
		if(scope == null)
			throw new SolvelorException("Transient ooMaps are not allowed.");
			
		MapValueBase result = null;

		if (value == null) {
		    return null;
		} else if ((Float.class.isInstance(value) == true) || (Double.class.isInstance(value) == true)) {
			result = mapValueForFloatingPointValue(((Number) value).doubleValue(), scope);
		} else if (Character.class.isInstance(value) == true) {
			result = mapValueForStringValue("" + (Character) value, scope);
		} else if (String.class.isInstance(value) == true) {
			result = mapValueForStringValue((String) value,  scope);
		} else if (value.getClass() == Timestamp.class) {
			result = mapValueForTimestampValue((Timestamp) value,  scope);
		} else if (value.getClass() == Integer.class || value.getClass() == Long.class) {
			result = mapValueForIntegerValue(((Number) value).longValue(),  scope);
		} else if (value.getClass() == byte[].class) {
			result = mapValueForDataValue((byte[]) value,  scope);
		} else if (value.getClass() == Boolean.class) {
			result = mapValueForBooleanValue((Boolean) value,  scope);
		} else if (EntityBase.class.isInstance(value) == true) {
			result = mapValueForRefValue((EntityBase) value,  scope);
		} else if (NumericData.class.isInstance(value)) {
			result = MapValueBase.mapValueForNumericDataValue((NumericData) value, scope);
		}

		return result;
	}
	
	
	
	/**
	 * Any exception from the block, SolvelorException included, is rethrown wrapped with an
	 * "Operation failed: " prefix. The finally block commits whether or not the block succeeded.
	 */
	protected <T> T transactionWrapped(final Callable<T> block)
    {
	    
        DataContext ctx = DataContext.getContextForSession(getSession());
        ctx.beginTransaction();
        
        try
        {
            return block.call();
        }
        catch (Exception e)
        {
        	throw new SolvelorException("Operation failed: " + e.getMessage(), e);
        }
        finally
        {
            ctx.commitTransaction();
        }
                
    }
    
    /**
     * Static form of transactionWrapped for factories that have no instance yet, so the
     * DataContext is passed in explicitly.
     */
    protected static <T> T transactionWrappedStatic(DataContext ctx, final Callable<T> block)
    {
        ctx.beginTransaction();
        
        try
        {
            return block.call();
        }
        catch (Exception e)
        {
        	throw new SolvelorException("Operation failed: " + e.getMessage(), e);
        }
        finally
        {
            ctx.commitTransaction();
        }
                
    }
    
    /**
     * Runnable form of the same pattern, with the same wrapping and commit.
     */
    protected void transactionWrapped(Runnable block)
    {
        DataContext ctx = DataContext.getContextForSession(getSession());
        ctx.beginTransaction();
        
        try
        {
            block.run();
        }
        catch(Exception e) 
        {
        	throw new SolvelorException("Operation failed: " + e.getMessage(), e);
        }
        finally
        {
            ctx.commitTransaction();
        }
    }
    
    
    /**
     * Drops a leading "solvelor." (9 characters), so IntegerValue gives "IntegerValue_Container".
     * Classes in other packages keep their full name.
     */
    static String getContainerName(Class valueClass)
    {
    	String entityName = valueClass.getName();
        entityName = entityName.startsWith("solvelor.") ? entityName.substring(9,entityName.length()) : entityName;
        return entityName + "_Container";
    }
    
    /**
     * Uses the same naming rule with an "_Index" suffix, for example "IntegerValue_Index".
     */
    static String getIndexName(Class valueClass)
    {
    	String entityName = valueClass.getName();
        entityName = entityName.startsWith("solvelor.") ? entityName.substring(9,entityName.length()) : entityName;
        return entityName + "_Index";
    }
	
	private static BooleanValue mapValueForBooleanValue(Boolean value, ooMap scope) 
	{
	    MapValueBase.createContainersAndIndexes(scope, BooleanValue.class);
	    
	    return BooleanValue.booleanValue(value, scope);
	}
	

	private static DataValue mapValueForDataValue(byte[] value, ooMap scope)
	{
        MapValueBase.createContainersAndIndexes(scope, DataValue.class);
        
        return DataValue.dataValue(value, scope);
	}
	
	private static IntegerValue mapValueForIntegerValue(Long value, ooMap scope) 
	{	     
	    MapValueBase.createContainersAndIndexes(scope, IntegerValue.class);
	    
	    return IntegerValue.integerValue(value, scope);
    }
	
	private static DateValue mapValueForTimestampValue(Timestamp timestamp, ooMap scope) 
	{		    
	    MapValueBase.createContainersAndIndexes(scope, DateValue.class);
	    
	    return DateValue.dateValue(timestamp, scope);
    }
	
	private static FloatingPointValue mapValueForFloatingPointValue(Double aDouble, ooMap scope)
	{
        
        MapValueBase.createContainersAndIndexes(scope, FloatingPointValue.class);
        
        return FloatingPointValue.floatingPointValue(aDouble, scope);
	}
	
	public static StringValue mapValueForStringValue(String value, ooMap scope)
	{
        MapValueBase.createContainersAndIndexes(scope, StringValue.class);
        
        return StringValue.stringValue(value, scope);
	}
	
	private static ooRefValue mapValueForRefValue(EntityBase value, ooMap scope)
	{
	    
	    MapValueBase.createContainersAndIndexes(scope, ooRefValue.class);
	    
	    return ooRefValue.refValue(value, scope);
	}
	
	private static MapValueBase mapValueForNumericDataValue(NumericData value, ooMap scope)
	{
	    
	    MapValueBase.createContainersAndIndexes(scope, NumericDataValue.class);
	    
	    return NumericDataValue.numericDataValue(value, scope);
	}
	
	/**
	 * Runs in its own transaction. A failing lookup is taken to mean the container is absent. That
	 * triggers creation of the container and, for classes in indexedContainers, an index on value.
	 */
	protected static void createContainersAndIndexes(ooMap scope, Class valueClass)
	{
	    DataContext c = DataContext.getContextForSession(scope.getSession());
        c.beginTransaction();
        
        try
        {
            String containerName = MapValueBase.getContainerName(valueClass);
            String indexName = MapValueBase.getIndexName(valueClass);
            
            ooDBObj scopeDB = scope.getContainer().getDB();
            
            try
            {
                 scopeDB.lookupContainer(containerName);
            }
            catch(Exception e)
            {
                scopeDB.addContainer(new ooContObj(), 0, containerName, 100, 50);                
                // The container is looked up again by name to get the object the index is added
                // to.
                ooContObj contObj = scopeDB.lookupContainer(containerName);
                if (MapValueBase.indexedContainers.contains(valueClass)) {
	                // FloatingPointValue gets a plain index, while StringValue and IntegerValue
	                // get a unique one.
	                if (valueClass.equals(FloatingPointValue.class)) {
	                    contObj.addIndex(indexName, valueClass.getName(), "value");
	                } else {
	                	contObj.addUniqueIndex(indexName, valueClass.getName(), "value");
	                }
	                // Index use is switched on for the session once an index has been added.
	                c.getSession().setUseIndex(true);
                }
            }
            
            c.commitTransaction();
            return;
        }
        catch(Exception e)
        {
             // Any failure, including one from the lookup or from index creation, commits with the
             // error message and rethrows a SolvelorException built from that message alone.
             c.commitTransaction(e.getMessage());                 
             throw new SolvelorException(e.getMessage());
        }
        
	}

}
