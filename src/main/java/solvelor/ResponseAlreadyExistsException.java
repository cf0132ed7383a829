package solvelor;

/**
 * Thrown when a response is inserted into an Epoch that already has a response for the same
 * external device.
 */
public class ResponseAlreadyExistsException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            a description of the failure
	 */
	public ResponseAlreadyExistsException(String message) {
		super(message);
	}
}
