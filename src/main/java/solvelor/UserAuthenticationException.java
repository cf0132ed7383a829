package solvelor;

/**
 * Thrown when a user cannot be authenticated (wrong password, or an authenticated user
 * cannot be set on the session).
 */
public class UserAuthenticationException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            a description of the failure
	 */
	public UserAuthenticationException(String message) {
		super(message);
	}
}
