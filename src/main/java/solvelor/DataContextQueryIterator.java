package solvelor;

import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * An iterator over the results of a query that runs as a task on a worker thread.
 */
abstract class DataContextQueryIterator<T> implements Iterator<T> {
	private volatile Future<?> queryTask;

	/**
	 * @param task
	 *            the task producing the results
	 */
	void setQueryTask(Future<?> task) {
		queryTask = task;
	}

	protected Future<?> getQueryTask() {
		return queryTask;
	}

	public void remove() {
		throw new UnsupportedOperationException("Query results cannot be removed.");
	}
}
