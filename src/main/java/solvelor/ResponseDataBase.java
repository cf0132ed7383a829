package solvelor;

import com.dorvevik.db.app.ooObj;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Represents the shared numeric data properties of {@link Response}s.
 *
 *
 */
class ResponseDataBase extends IOBase {
	public final static String NUMERIC_DATA_UTI = "com.physion.solvelor.numeric-data";
	public final static String TIFF_DATA_UTI = "public.tiff";
	protected final static String PIXEL_UNITS = "pixel";
	private byte[] data;
	private short dataType;
	private short byteOrder;
	private short sampleBytes;
	private long[] shape;

	protected ResponseDataBase(final ooObj scope, final User owner, final ExternalDevice device, final Map<String, Object> deviceParameters, final java.lang.String units, final NumericData data) {
		super(scope, owner, device, deviceParameters, units);
		setDataType(data.getDataFormat().objyValue());
		setByteOrder(data.getNumericByteOrder().objyValue());
		setSampleBytes(data.getSampleBytes());
		setDataBytes(data.getDataBytes());
		setShape(data.getShape());
	}

	/* === Public Properties === */

	public NumericDataType getNumericDataType() {
		return new NumericDataType(NumericDataFormat.fromShort(getDataType()),
				getSampleBytes(), NumericByteOrder.fromShort(getByteOrder()));
	}

	public byte[] getDataBytes() {
		return transactionWrapped(new Callable<byte[]>() {
			public byte[] call() throws Exception {
                fetch();
				return data;
			}
		});
	}

	private void setDataBytes(final byte[] value) {
		markModified();
		data = value;
	}

	short getDataType() {
		return transactionWrapped(new Callable<Short>() {
			public Short call() throws Exception {
                fetch();
				return dataType;
			}
		}).shortValue();
	}

	private void setDataType(final short value) {
		markModified();
		dataType = value;
	}

	short getByteOrder() {
		return transactionWrapped(new Callable<Short>() {
			public Short call() throws Exception {
                fetch();
				return byteOrder;
			}
		}).shortValue();
	}

	private void setByteOrder(final short value) {
		markModified();
		byteOrder = value;
	}

	private short getSampleBytes() {
		return transactionWrapped(new Callable<Short>() {
			public Short call() throws Exception {
                fetch();
				return sampleBytes;
			}
		}).shortValue();
	}

	private void setSampleBytes(final short value) {
		markModified();
		sampleBytes = value;
	}

	public long[] getShape() {
		return transactionWrapped(new Callable<long[]>() {
			public long[] call() throws Exception {
                fetch();
				return shape;
			}
		});
	}

	private void setShape(final long[] value) {
		markModified();
		shape = value;
	}

	@Override
	public ValidationResult validate() {
		final ValidationResult m = super.validate();

		if (getDataBytes() == null || getDataBytes().length == 0)
			m.put("Data bytes", getDataBytes());
		if (getDataType() <= 0)
			m.put("Data type", getDataType());
		if (getByteOrder() <= 0)
			m.put("Byte order", getByteOrder());
		if (getSampleBytes() < 0)
			m.put("Sample bytes", getSampleBytes());
		if (getShape() == null || getShape().length == 0)
			m.put("Shape of data", getShape());
		if (getDataBytes() == null || getDataBytes().length == 0)
			m.put("Data bytes", getDataBytes());

		return m;
	}

	/* === Data Accessor Methods === */

	/**
	 * Get the data stored for this response.
	 *
	 * Note: this method calls {@link #getDataBytes} and should be considered "expensive."
	 *
	 * @return the data for this response
	 */
	public NumericData getData() {
		return transactionWrapped(new Callable<NumericData>() {
			public NumericData call() throws Exception {
				return NumericData.numericDataFromBytes(getDataBytes(), getNumericDataType(), getShape());
			}
		});
	}

	/**
	 * Get the data as an array of double values
	 */
	public double[] getDoubleData() {
		return getData().getDoubleData();
	}

	/**
	 * Get the data as an array of floating point values
	 */
	public double[] getFloatingPointData() {
		return getData().getFloatingPointData();
	}

	/**
	 * Get the data as an array of float values
	 */
	public float[] getFloatData() {
		return getData().getFloatData();
	}

	/**
	 * Get the data as an array of int values
	 */
	public int[] getIntData() {
		return getData().getIntData();
	}

	/**
	 * Get the data as an array of integer values
	 */
	public int[] getIntegerData() {
		return getData().getIntegerData();
	}

	/* === Serialization === */

	/**
	 * Get the shape as a Matlab-compatible array.
	 *
	 * @return the shape, with a one-dimensional shape {n} returned as {1, n}.
	 */
	public long[] getMatlabShape() {
		long[] shape = getShape();
		if (shape.length == 1) {
			return new long[] {1, shape[0]};
		} else {
			return shape;
		}
	}


	@Override
	public SerializedObject tohdf5() {
		SerializedObject s = super.tohdf5();

		s.addAttribute(getData(), "response_data");

		return s;
	}

}
