package solvelor;

import java.util.Collections;
import java.util.Set;

/**
 * Thrown at commit when one or more modified entities do not validate. The transaction has
 * been aborted.
 */
public class EntityValidationException extends SolvelorException {

	private static final long serialVersionUID = 1L;

	private final Set<EntityBase> invalidObjects;

	/**
	 * @param message
	 *            the validation errors
	 * @param invalid
	 *            the entities that failed validation
	 */
	public EntityValidationException(String message, Set<EntityBase> invalid) {
		super(message);
		invalidObjects = invalid;
	}

	/**
	 * @return the entities that failed validation
	 */
	public Set<EntityBase> getInvalidObjects() {
		if (invalidObjects == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(invalidObjects);
	}
}
