package solvelor;

/**
 * Looks up one associated object by its name.
 *
 * @param <E> type of the associated objects
 */
interface NamedAssociationGetter<E>
{
	public E get(String name);
}
