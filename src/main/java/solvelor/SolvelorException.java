package solvelor;

/**
 * The exception thrown by Solvelor when an operation on the data store cannot be completed.
 * 
 * It is unchecked: it is thrown from inside transaction blocks and constructors.
 */
public class SolvelorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            a description of the failure
	 */
	public SolvelorException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            a description of the failure
	 * @param cause
	 *            the underlying failure
	 */
	public SolvelorException(String message, Throwable cause) {
		super(message, cause);
	}
}
