package solvelor;

/**
 * Thrown when a property value cannot be stored because its type is not supported.
 */
public class PropertyConversionException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	public PropertyConversionException() {
		super("Unable to convert property value. Supported types are numbers, strings, booleans, timestamps, byte arrays, NumericData and Solvelor entities.");
	}
}
