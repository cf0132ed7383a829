package solvelor;

/**
 * Thrown when numeric data or its type description is invalid.
 */
public class NumericDataException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            a description of the failure
	 */
	public NumericDataException(String message) {
		super(message);
	}
}
