package solvelor;

import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;

/**
 * Iterates the objects of a named association: each name is turned into its object by a
 * {@link NamedAssociationGetter} as the iteration reaches it.
 *
 * @param <E> type of the associated objects
 */
class NamedAssociationIterator<E> extends UnmodifiableIterator<E> {

	private final Iterator<String> _names;
	private final NamedAssociationGetter<E> _getter;

	/**
	 * @param names names of the associated objects
	 * @param getter looks up the object for a name
	 */
	public NamedAssociationIterator(Iterator<String> names, NamedAssociationGetter<E> getter)
	{
		_names = names;
		_getter = getter;
	}

	@Override
	public boolean hasNext() {
		return _names.hasNext();
	}

	@Override
	public E next() {
		return _getter.get(_names.next());
	}
}
