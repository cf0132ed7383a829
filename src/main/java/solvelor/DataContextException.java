package solvelor;

/**
 * Thrown when a DataContext is used in a state that does not allow the operation
 * (e.g. committing without an active transaction).
 */
public class DataContextException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            a description of the failure
	 */
	public DataContextException(String message) {
		super(message);
	}
}
