/*
 * Supplies, for a given name, the sequence of elements stored under that name.
 */
package solvelor;

interface NamedDistributedAssociationGetter<E>
{
	public Iterable<E> get(String name);
}
