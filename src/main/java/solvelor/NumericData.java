package solvelor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * An n-dimensional array of numbers, as stored by {@link Response}s and
 * {@link DerivedResponse}s and as property values.
 * <p>
 * The samples are kept as bytes together with their format ({@link NumericDataFormat}), the
 * number of bytes per sample, their byte order and the shape of the array. The product of the
 * shape is the number of samples. Arrays built from {@code double[]}, {@code float[]} or
 * {@code int[]} are stored little-endian.
 * <p>
 * Two instances are equal when format, sample size, byte order, shape and bytes are equal.
 */
public class NumericData {

	private static final ByteOrder ARRAY_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

	private final byte[] data;
	private final NumericDataFormat format;
	private final short sampleBytes;
	private final NumericByteOrder byteOrder;
	private final long[] shape;

	/* === Constructors === */

	/**
	 * One-dimensional data from an array of doubles.
	 * @param data the samples
	 * @throws NumericDataException if {@code data} is null
	 */
	public NumericData(double[] data) {
		this(data, new long[] { length(data == null ? -1 : data.length) });
	}

	/**
	 * Data of the given shape from an array of doubles.
	 * @param data the samples
	 * @param shape the dimensions; their product must be the number of samples
	 * @throws NumericDataException if {@code data} is null or does not match {@code shape}
	 */
	public NumericData(double[] data, long[] shape) {
		this(doubleBytes(data), NumericDataFormat.FloatingPointDataType, (short) 8, ARRAY_BYTE_ORDER, shape);
	}

	/**
	 * One-dimensional data from an array of floats.
	 * @param data the samples
	 * @throws NumericDataException if {@code data} is null
	 */
	public NumericData(float[] data) {
		this(data, new long[] { length(data == null ? -1 : data.length) });
	}

	/**
	 * Data of the given shape from an array of floats.
	 * @param data the samples
	 * @param shape the dimensions; their product must be the number of samples
	 * @throws NumericDataException if {@code data} is null or does not match {@code shape}
	 */
	public NumericData(float[] data, long[] shape) {
		this(floatBytes(data), NumericDataFormat.FloatingPointDataType, (short) 4, ARRAY_BYTE_ORDER, shape);
	}

	/**
	 * One-dimensional data from an array of ints.
	 * @param data the samples
	 * @throws NumericDataException if {@code data} is null
	 */
	public NumericData(int[] data) {
		this(data, new long[] { length(data == null ? -1 : data.length) });
	}

	/**
	 * Data of the given shape from an array of ints.
	 * @param data the samples
	 * @param shape the dimensions; their product must be the number of samples
	 * @throws NumericDataException if {@code data} is null or does not match {@code shape}
	 */
	public NumericData(int[] data, long[] shape) {
		this(intBytes(data), NumericDataFormat.SignedFixedPointDataType, (short) 4, ARRAY_BYTE_ORDER, shape);
	}

	private NumericData(byte[] data, NumericDataFormat format, short sampleBytes, ByteOrder byteOrder, long[] shape) {
		this(data, format, sampleBytes, byteOrder.equals(ByteOrder.BIG_ENDIAN) ?
				NumericByteOrder.ByteOrderBigEndian : NumericByteOrder.ByteOrderLittleEndian, shape);
	}

	private NumericData(byte[] data, NumericDataFormat format, short sampleBytes, NumericByteOrder byteOrder, long[] shape) {
		if (data == null)
			throw new NumericDataException("Numeric data may not be null.");
		if (sampleBytes <= 0)
			throw new NumericDataException("Invalid sample size: " + sampleBytes + " bytes.");
		if (data.length % sampleBytes != 0)
			throw new NumericDataException("Data length (" + data.length + " bytes) is not a multiple of the sample size (" + sampleBytes + " bytes).");
		checkShape(shape, data.length / sampleBytes);

		this.data = data;
		this.format = format;
		this.sampleBytes = sampleBytes;
		this.byteOrder = byteOrder;
		this.shape = shape.clone();
	}

	/**
	 * Rebuild numeric data from its stored bytes.
	 * @param data the sample bytes
	 * @param type format, sample size and byte order of the samples
	 * @param shape the dimensions; their product must be the number of samples
	 * @throws NumericDataException if the bytes do not match type and shape
	 */
	static NumericData numericDataFromBytes(byte[] data, NumericDataType type, long[] shape) {
		if (type == null)
			throw new NumericDataException("Numeric data type may not be null.");
		return new NumericData(data == null ? null : data.clone(), type.getFormat(), type.getSampleBytes(), type.getNumericByteOrder(), shape);
	}

	private static int length(int length) {
		if (length < 0)
			throw new NumericDataException("Numeric data may not be null.");
		return length;
	}

	private static void checkShape(long[] shape, int samples) {
		if (shape == null)
			throw new NumericDataException("Shape may not be null.");
		long product = 1;
		try {
			for (long dimension : shape) {
				if (dimension < 0)
					throw new NumericDataException("Shape " + Arrays.toString(shape) + " has a negative dimension.");
				product = Math.multiplyExact(product, dimension);
			}
		} catch (ArithmeticException e) {
			throw new NumericDataException("Shape " + Arrays.toString(shape) + " does not match the number of samples (" + samples + ").");
		}
		if (product != samples)
			throw new NumericDataException("Shape " + Arrays.toString(shape) + " does not match the number of samples (" + samples + ").");
	}

	private static byte[] doubleBytes(double[] data) {
		if (data == null)
			return null;
		ByteBuffer b = ByteBuffer.allocate(data.length * 8).order(ARRAY_BYTE_ORDER);
		b.asDoubleBuffer().put(data);
		return b.array();
	}

	private static byte[] floatBytes(float[] data) {
		if (data == null)
			return null;
		ByteBuffer b = ByteBuffer.allocate(data.length * 4).order(ARRAY_BYTE_ORDER);
		b.asFloatBuffer().put(data);
		return b.array();
	}

	private static byte[] intBytes(int[] data) {
		if (data == null)
			return null;
		ByteBuffer b = ByteBuffer.allocate(data.length * 4).order(ARRAY_BYTE_ORDER);
		b.asIntBuffer().put(data);
		return b.array();
	}

	/* === Properties === */

	/**
	 * @return the dimensions of the data
	 */
	public long[] getShape() {
		return shape.clone();
	}

	/**
	 * @return the number format of the samples
	 */
	public NumericDataFormat getDataFormat() {
		return format;
	}

	/**
	 * @return the byte order of the samples
	 */
	public NumericByteOrder getNumericByteOrder() {
		return byteOrder;
	}

	/**
	 * @return the number of bytes per sample
	 */
	public short getSampleBytes() {
		return sampleBytes;
	}

	/**
	 * @return the sample bytes
	 */
	public byte[] getDataBytes() {
		return data.clone();
	}

	/* === Data access === */

	/**
	 * @return the samples as doubles
	 * @throws NumericDataException if a double cannot represent every sample of this format
	 */
	public double[] getDoubleData() {
		if (!(isFloatingPoint() && (sampleBytes == 4 || sampleBytes == 8)) && !isFixedPointUpTo(4, 4))
			throw cannotReadAs("double");

		ByteBuffer b = buffer();
		double[] result = new double[sampleCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = isFloatingPoint() ? floatingPointSample(b, i) : fixedPointSample(b, i);
		}
		return result;
	}

	/**
	 * @return the samples as doubles, the same as {@link #getDoubleData()}
	 * @throws NumericDataException if a double cannot represent every sample of this format
	 */
	public double[] getFloatingPointData() {
		return getDoubleData();
	}

	/**
	 * @return the samples as floats
	 * @throws NumericDataException if a float cannot represent every sample of this format
	 */
	public float[] getFloatData() {
		if (!(isFloatingPoint() && sampleBytes == 4) && !isFixedPointUpTo(2, 2))
			throw cannotReadAs("float");

		ByteBuffer b = buffer();
		float[] result = new float[sampleCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = isFloatingPoint() ? (float) floatingPointSample(b, i) : (float) fixedPointSample(b, i);
		}
		return result;
	}

	/**
	 * @return the samples as ints
	 * @throws NumericDataException if an int cannot represent every sample of this format
	 */
	public int[] getIntData() {
		if (!isFixedPointUpTo(4, 2))
			throw cannotReadAs("int");

		ByteBuffer b = buffer();
		int[] result = new int[sampleCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (int) fixedPointSample(b, i);
		}
		return result;
	}

	/**
	 * @return the samples as ints, the same as {@link #getIntData()}
	 * @throws NumericDataException if an int cannot represent every sample of this format
	 */
	public int[] getIntegerData() {
		return getIntData();
	}

	private boolean isFloatingPoint() {
		return format == NumericDataFormat.FloatingPointDataType;
	}

	/**
	 * @return true for signed fixed-point samples of at most {@code signedBytes} bytes and
	 * unsigned ones of at most {@code unsignedBytes} bytes (1, 2, 4 or 8 bytes)
	 */
	private boolean isFixedPointUpTo(int signedBytes, int unsignedBytes) {
		if (sampleBytes != 1 && sampleBytes != 2 && sampleBytes != 4 && sampleBytes != 8)
			return false;
		if (format == NumericDataFormat.SignedFixedPointDataType)
			return sampleBytes <= signedBytes;
		if (format == NumericDataFormat.UnsignedFixedPointDataType)
			return sampleBytes <= unsignedBytes;
		return false;
	}

	private NumericDataException cannotReadAs(String type) {
		return new NumericDataException("Unable to read " + format + " data with " + sampleBytes + "-byte samples as " + type + ".");
	}

	private int sampleCount() {
		return data.length / sampleBytes;
	}

	private ByteBuffer buffer() {
		ByteOrder order;
		switch (byteOrder) {
		case ByteOrderBigEndian:
			order = ByteOrder.BIG_ENDIAN;
			break;
		case ByteOrderLittleEndian:
			order = ByteOrder.LITTLE_ENDIAN;
			break;
		default:
			if (sampleBytes != 1)
				throw new NumericDataException("Unknown byte order");
			order = ByteOrder.BIG_ENDIAN;
		}
		return ByteBuffer.wrap(data).order(order);
	}

	private double floatingPointSample(ByteBuffer b, int index) {
		int at = index * sampleBytes;
		return sampleBytes == 4 ? b.getFloat(at) : b.getDouble(at);
	}

	private long fixedPointSample(ByteBuffer b, int index) {
		int at = index * sampleBytes;
		boolean unsigned = format == NumericDataFormat.UnsignedFixedPointDataType;
		switch (sampleBytes) {
		case 1:
			return unsigned ? b.get(at) & 0xFFL : b.get(at);
		case 2:
			return unsigned ? b.getShort(at) & 0xFFFFL : b.getShort(at);
		case 4:
			return unsigned ? b.getInt(at) & 0xFFFFFFFFL : b.getInt(at);
		default:
			return b.getLong(at);
		}
	}

	/* === Object === */

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NumericData))
			return false;
		NumericData other = (NumericData) obj;
		return format == other.format &&
				sampleBytes == other.sampleBytes &&
				byteOrder == other.byteOrder &&
				Arrays.equals(shape, other.shape) &&
				Arrays.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		int h = format == null ? 0 : format.ordinal();
		h = 31 * h + sampleBytes;
		h = 31 * h + (byteOrder == null ? 0 : byteOrder.ordinal());
		h = 31 * h + Arrays.hashCode(shape);
		return 31 * h + Arrays.hashCode(data);
	}
}
