package solvelor;

import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;

class NamedDistributedAssociationIterable<E> implements Iterable<Iterable<E>> {
	
	private final Iterator<String> _names;
	private final NamedDistributedAssociationGetter<E> _getter;
	public NamedDistributedAssociationIterable(Iterable<String> names, NamedDistributedAssociationGetter<E> getter)
	{
		_names = names.iterator();
		_getter = getter;
	}
	
	@Override
	public Iterator<Iterable<E>> iterator() {
		return new UnmodifiableIterator<Iterable<E>>() {
            @Override
            public boolean hasNext() {
                return _names.hasNext();
            }

            @Override
            public Iterable<E> next() {
                return _getter.get(_names.next());
            }
        };
	}

}
