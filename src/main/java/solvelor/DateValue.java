package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * A map value to hold a date (a {@link Timestamp})
 * <p>
 * dateValue reuses a DateValue of the scope's database holding an equal timestamp; it scans the
 * whole DateValue container and compares.
 */
class DateValue extends MapValueBase {

	// container that holds all date values
	private static final String DATE_CONTAINER = getContainerName(DateValue.class);

	private Timestamp value;

	/**
	 * Private, so instances come only from dateValue.
	 */
	private DateValue() {
	}

	protected Timestamp getValue() {
		return transactionWrapped(new Callable<Timestamp>() {
			@Override
			public Timestamp call() throws Exception {
				fetch();
				return value;
			}
		});
	}

	protected void setValue(final Timestamp newValue) {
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

	static DateValue dateValue(final Timestamp value, final ooMap scope) {
		DataContext c = DataContext.getContextForSession(scope.getSession());
		return transactionWrappedStatic(c, new Callable<DateValue>() {
			@Override
			public DateValue call() throws Exception {
				ooDBObj scopeDB = scope.getContainer().getDB();
				ooContObj contObj = scopeDB.lookupContainer(DATE_CONTAINER);

				// Reuse an existing instance with an equal timestamp if there is one
				@SuppressWarnings("unchecked")
				Iterator<DateValue> itr = contObj.scan(DateValue.class.getName());
				while (itr.hasNext()) {
					DateValue v = itr.next();
					Timestamp t = v.getValue();
					if (t == null ? value == null : t.equals(value)) return v;
				}

				DateValue v = new DateValue();
				contObj.cluster(v);
				v.setValue(value);
				return v;
			}
		});
	}
}
