package solvelor;

/**
 * Thrown when a stimulus is inserted into an Epoch that already has a stimulus for the same
 * external device.
 */
public class StimulusAlreadyExistsException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            a description of the failure
	 */
	public StimulusAlreadyExistsException(String message) {
		super(message);
	}
}
