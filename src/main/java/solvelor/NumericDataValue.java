/*
 * Stores one numeric array as a persistent map value: raw bytes, a format code, a byte-order code,
 * the sample width and the shape. Setters call markModified before assigning, and getters call
 * fetch before reading. The static numericDataValue first scans the numeric-data container of the
 * scope map's database for a stored value whose decoded data equals the given data. It returns
 * that match, or else clusters a new instance there and fills it through setValue. getObjectValue
 * rebuilds a NumericData from the stored fields inside a transaction.
 */
package solvelor;

import com.dorvevik.db.app.ooContObj;
import com.dorvevik.db.app.ooDBObj;
import com.dorvevik.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

/** *************************************************************************
 * NumericDataValue
 *
 * A map value to hold numeric data
 */

class NumericDataValue extends MapValueBase {

	// container that holds all numeric data values
	private static final String NUMERIC_DATA_CONTAINER = getContainerName(NumericDataValue.class);

	/** -------------- Data members -------------- */
	private byte[] data;
	/**
	 * dataType and byteOrder hold the short codes from objyValue(); getNumericDataType turns them
	 * back into enums with fromShort.
	 */
	private short dataType, byteOrder, sampleBytes;
	private long[] shape;

	/** -------------- To/from-data methods -------------- */

	private void setDataBytes(byte[] value) {
		markModified();
		this.data = value;
	}

	private short getDataType() {
		// Unlike getShape and getDataBytes, this private getter opens no transaction of its own;
		// it is reached through getNumericDataType.
		fetch();
		return this.dataType;
	}

	private void setDataType(short value) {
		markModified();
		this.dataType = value;
	}

	private short getByteOrder() {
		fetch();
		return this.byteOrder;
	}

	private void setByteOrder(short value) {
		markModified();
		this.byteOrder = value;
	}

	private short getSampleBytes() {
		fetch();
		return this.sampleBytes;
	}

	private void setSampleBytes(short value) {
		markModified();
		this.sampleBytes = value;
	}

	/**
	 * Instances come only from numericDataValue, which clusters the object before setValue fills
	 * it.
	 */
	private NumericDataValue() {
	}

	public long[] getShape() {
		return transactionWrapped(new Callable<long[]>() {
			@Override
			public long[] call() throws Exception {
				fetch();
				return shape;
			}
		});
	}

	private void setShape(long[] value) {
		markModified();
		this.shape = value;
	}

	/** -------------- Data access -------------- */

	@Override
	public Object getObjectValue() {
		return transactionWrapped(new Callable<NumericData>() {
			@Override
			public NumericData call() throws Exception {
				return NumericData.numericDataFromBytes(getDataBytes(), getNumericDataType(), getShape());
			}
		});
	}

	private void setValue(NumericData v) {
		// The shape is checked before any setter runs, so a rejected value leaves every field
		// unchanged.
		if (v.getShape().length == 0) {
			throw new SolvelorException("NumericDataValues requires NumericData's shape is non-empty.");

		} else {
			setDataType(v.getDataFormat().objyValue());
			setByteOrder(v.getNumericByteOrder().objyValue());
			setSampleBytes(v.getSampleBytes());
			setDataBytes(v.getDataBytes());
			setShape(v.getShape());
		}
	}

	public byte[] getDataBytes() {
		return transactionWrapped(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				fetch();
				return data;
			}
		});
	}

	/**
	 * Rebuilds the type from three stored fields, e.g. a stored format code, a sample width of 8
	 * and a byte-order code give one NumericDataType.
	 */
	public NumericDataType getNumericDataType() {
		return new NumericDataType(
				NumericDataFormat.fromShort(getDataType()),
				getSampleBytes(),
				NumericByteOrder.fromShort(getByteOrder()));
	}

	/** -------------- Static constructors -------------- */

	static NumericDataValue numericDataValue(final NumericData value, final ooMap scope) {
		// The context comes from the scope map's session, so the lookup and creation run in that
		// session's transaction.
		DataContext c = DataContext.getContextForSession(scope.getSession());
		return transactionWrappedStatic(c, new Callable<NumericDataValue>() {
			@Override
			public NumericDataValue call() throws Exception {
				ooDBObj scopeDB = scope.getContainer().getDB();
				ooContObj contObj = scopeDB.lookupContainer(NUMERIC_DATA_CONTAINER);
				
				@SuppressWarnings("unchecked")
				Iterator<NumericDataValue> itr = contObj.scan("solvelor.NumericDataValue");
				// Each stored value is decoded and compared with equals, so the cost grows with
				// the container's size; the first match is returned, so equal data shares one
				// persistent object.
				while(itr.hasNext()) {
					NumericDataValue v = itr.next();
					if (v.getObjectValue().equals(value)) return v;
				}
				
				NumericDataValue v = new NumericDataValue();
				// Clustering puts the new object in the numeric-data container before its fields
				// are written.
				contObj.cluster(v);
				v.setValue(value);
				return v;
			}
		});

	}

}
