/*
 * Describes a numeric sample format: a NumericDataFormat, a sample size in bytes, and a byte order
 * kept as NumericByteOrder. Equality and hashing use all three fields.
 */
package solvelor;

import java.nio.ByteOrder;

public class NumericDataType {

	private NumericDataFormat format;
	private short sampleBytes;
	private NumericByteOrder numericByteOrder;
	
	
	/**
	 * Converts the java.nio ByteOrder to the enum. Big-endian and little-endian map to their
	 * constants, and anything else maps to ByteOrderUnknown.
	 */
	public NumericDataType(NumericDataFormat format, short sampleBytes, ByteOrder byteOrder) 
	{
		this.setFormat(format);
		this.setSampleBytes(sampleBytes);
		this.setByteOrder(byteOrder);
	}
	
	/**
	 * Stores the enum as given, so ByteOrderUnknown is accepted here.
	 */
	public NumericDataType(NumericDataFormat format, short sampleBytes, NumericByteOrder byteOrder) 
	{
		this.setFormat(format);
		this.setSampleBytes(sampleBytes);
		this.numericByteOrder = byteOrder;
	}
	
	public NumericDataFormat getFormat() {
		return format;
	}

	private void setFormat(NumericDataFormat format) {
		this.format = format;
	}

	public short getSampleBytes() {
		return sampleBytes;
	}

	private void setSampleBytes(short sampleBytes) {
		this.sampleBytes = sampleBytes;
	}

	/**
	 * Throws NumericDataException when the stored order is ByteOrderUnknown.
	 */
	public ByteOrder getByteOrder() {
		switch (numericByteOrder) {
		case ByteOrderBigEndian:
			return ByteOrder.BIG_ENDIAN;
		case ByteOrderLittleEndian:
			return ByteOrder.LITTLE_ENDIAN;
		default:
			throw new NumericDataException("Unknown byte order");
		}
	}
	
	public NumericByteOrder getNumericByteOrder()
	{
		return numericByteOrder;
	}

	private void setByteOrder(ByteOrder byteOrder) {
		if (byteOrder.equals(ByteOrder.BIG_ENDIAN)) {
			numericByteOrder = NumericByteOrder.ByteOrderBigEndian;
		} else if (byteOrder.equals(ByteOrder.LITTLE_ENDIAN)) {
			numericByteOrder = NumericByteOrder.ByteOrderLittleEndian;
		} else {
			numericByteOrder = NumericByteOrder.ByteOrderUnknown;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Any other object, null included, yields false, because Object.equals compares identity
		// and obj cannot be this.
		if (NumericDataType.class.isInstance(obj)) {
			NumericDataType other = (NumericDataType) obj;
			return this.getFormat() == other.getFormat() && 
				this.getSampleBytes() == other.getSampleBytes() && 
				this.getNumericByteOrder() == other.getNumericByteOrder();
		}
	
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		// Multiplies the three field hashes, so equal types give equal hashes.
		return this.getFormat().hashCode() * (new Short(this.sampleBytes).hashCode()) * (this.getNumericByteOrder().hashCode());
	}

}
