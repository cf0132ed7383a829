package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * A map value to hold a byte array
 * <p>
 * dataValue reuses a DataValue of the scope's database holding equal bytes; byte arrays cannot be
 * matched by a scan predicate, so it scans the whole DataValue container and compares.
 */
class DataValue extends MapValueBase {

	// container that holds all data values
	private static final String DATA_CONTAINER = getContainerName(DataValue.class);

	private byte[] value;

	/**
	 * Private, so instances come only from dataValue.
	 */
	private DataValue() {
	}

	protected byte[] getValue() {
		return transactionWrapped(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				fetch();
				return value;
			}
		});
	}

	protected void setValue(final byte[] newValue) {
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

	static DataValue dataValue(final byte[] value, final ooMap scope) {
		DataContext c = DataContext.getContextForSession(scope.getSession());
		return transactionWrappedStatic(c, new Callable<DataValue>() {
			@Override
			public DataValue call() throws Exception {
				ooDBObj scopeDB = scope.getContainer().getDB();
				ooContObj contObj = scopeDB.lookupContainer(DATA_CONTAINER);

				// Reuse an existing instance with equal bytes if there is one
				@SuppressWarnings("unchecked")
				Iterator<DataValue> itr = contObj.scan(DataValue.class.getName());
				while (itr.hasNext()) {
					DataValue v = itr.next();
					if (Arrays.equals(v.getValue(), value)) return v;
				}

				DataValue v = new DataValue();
				contObj.cluster(v);
				v.setValue(value);
				return v;
			}
		});
	}
}
