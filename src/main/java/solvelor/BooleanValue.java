/*
 * Wraps one boolean as a persistent map value. The booleanValue factory scans the database's
 * BooleanValue container for an object already holding the same value and returns it. Only when
 * none is found does it create one, cluster it there and set its value.
 */
package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

class BooleanValue extends MapValueBase {
  /**
   * Container name derived from the class, shared by every booleanValue call against a database.
   */
  static final private String BOOLEAN_CONTAINER = getContainerName(BooleanValue.class);
  private boolean value;

  /**
   * Private, so instances come only from booleanValue.
   */
  private BooleanValue() { }

  protected boolean getValue() {
    return transactionWrapped(new Callable<Boolean>() {
      
      @Override
      public Boolean call() throws Exception {
        fetch();
        return value;
      }
    });
  }

  protected void setValue(final boolean newValue) {
    transactionWrapped(new Runnable() {
      
      @Override
      public void run() {
        markModified();
        value = newValue;
      }
    });
  }

  @Override
  protected Object getObjectValue() {
    return getValue();
  }
  
  static protected BooleanValue booleanValue(final Boolean value, final ooMap scope) {
    DataContext c = DataContext.getContextForSession(scope.getSession());
    return transactionWrappedStatic(c,new Callable<BooleanValue>() {
      
      @Override
      public BooleanValue call() throws Exception {
        
        ooDBObj scopeDB = scope.getContainer().getDB();
        ooContObj contObj = scopeDB.lookupContainer(BOOLEAN_CONTAINER);
        // Reuse an existing instance with the same value if there is one
        Iterator<BooleanValue> itr = contObj.scan("solvelor.BooleanValue", "value == "+value);
        if (itr.hasNext()){
          return itr.next();
        }
        else {
          BooleanValue v = new BooleanValue();
          contObj.cluster(v);
          v.setValue(value);
          return v; 
        }

      }
    });
    
  }
}
