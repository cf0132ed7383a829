/*
 * Maps each number format of NumericData to a short code and back; fromShort returns
 * InvalidDataType for any code other than 1, 2 or 3.
 */
package solvelor;

/**
 * The number format of the samples of {@link NumericData}.
 */
public enum NumericDataFormat {
	InvalidDataType((short)0),
	SignedFixedPointDataType((short)1),
	UnsignedFixedPointDataType((short)2),
	FloatingPointDataType((short)3);
	
	private short objyValue;
	
	private NumericDataFormat(short objyValue) 
	{
		this.objyValue = objyValue;
	}
	
	short objyValue() {
		return objyValue;
	}
	
	static NumericDataFormat fromShort(short format) {
		switch (format) {
		case 0:
			return InvalidDataType;
		case 1:
			return SignedFixedPointDataType;
		case 2:
			return UnsignedFixedPointDataType;
		case 3:
			return FloatingPointDataType;
		}
		
		// Codes outside 0 to 3, such as -1 or 7, fall through the switch to here instead of
		// throwing.
		return InvalidDataType;
	}

}
