package solvelor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates several iterators one after another.
 */
class AggregateIterator<T> implements Iterator<T> {
	private final List<Iterator<? extends T>> iterators = new ArrayList<Iterator<? extends T>>();
	private int current = 0;

	AggregateIterator() {
	}

	/**
	 * @param i
	 *            an iterator whose elements follow those of the iterators added before
	 */
	void addIterator(Iterator<? extends T> i) {
		iterators.add(i);
	}

	public boolean hasNext() {
		while (current < iterators.size()) {
			if (iterators.get(current).hasNext()) {
				return true;
			}
			current++;
		}
		return false;
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return iterators.get(current).next();
	}

	public void remove() {
		throw new UnsupportedOperationException("Query results cannot be removed.");
	}
}
