/*
 * Byte order enum in which each constant carries a short code.
 */
package solvelor;

public enum NumericByteOrder {
	ByteOrderUnknown((short)0),
	ByteOrderLittleEndian((short)1),
	ByteOrderBigEndian((short)2);
	
	private short objyValue;
	
	private NumericByteOrder(short objyValue) 
	{
		this.objyValue = objyValue;
	}
	
	short objyValue() {
		return objyValue;
	}
	
	/**
	 * Works as the inverse of objyValue(). Any code other than 1 or 2 maps to ByteOrderUnknown.
	 */
	static NumericByteOrder fromShort(short byteOrder) {
		switch (byteOrder) {
		case 0:
			return ByteOrderUnknown;
		case 1:
			return ByteOrderLittleEndian;
		case 2:
			return ByteOrderBigEndian;
		}
		
		return ByteOrderUnknown;
	}

}
