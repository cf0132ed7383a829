/*
 * Lazily turns a sequence of names into a sequence of per-name element sequences. The getter is
 * called once for each name as iteration reaches it.
 */
package solvelor;

import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;

class NamedDistributedAssociationIterable<E> implements Iterable<Iterable<E>> {
	
	private final Iterable<String> _names;
	private final NamedDistributedAssociationGetter<E> _getter;
	public NamedDistributedAssociationIterable(Iterable<String> names, NamedDistributedAssociationGetter<E> getter)
	{
		_names = names;
		_getter = getter;
	}
	
	/**
	 * Each call starts a fresh pass over the names. remove() is unsupported through
	 * UnmodifiableIterator.
	 */
	@Override
	public Iterator<Iterable<E>> iterator() {
		final Iterator<String> names = _names.iterator();
		return new UnmodifiableIterator<Iterable<E>>() {
            @Override
            public boolean hasNext() {
                return names.hasNext();
            }

            @Override
            public Iterable<E> next() {
                return _getter.get(names.next());
            }
        };
	}

}
