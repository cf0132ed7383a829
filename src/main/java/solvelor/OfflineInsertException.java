package solvelor;

/**
 * Thrown when an insertion is attempted while the local partition is offline.
 */
public class OfflineInsertException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	public OfflineInsertException() {
		super("Unable to insert while offline. New objects can only be inserted while connected to the central server.");
	}
}
