/*
 * Iterates query results by polling a queue of ids that a separate query task fills, and loads
 * each object by id inside its own transaction of the DataContext. hasNext keeps the polled id in
 * nextOid, so repeated calls consume nothing until next clears it. Iteration ends only after the
 * task is done and the queue is empty. A failed or cancelled task then surfaces as a
 * SolvelorException.
 */
package solvelor;

import com.dorvevik.db.ObjyRuntimeException;
import com.dorvevik.db.app.ooId;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Iterates the results of a query: the worker thread queues the ids of the objects found, and
 * each is resolved in the session of the DataContext that started the query.
 */
class QueryIterator<T> extends DataContextQueryIterator<T> {
	/**
	 * Bounds each wait so hasNext notices a finished task instead of blocking forever on an empty
	 * queue.
	 */
	private static final long POLL_MILLISECONDS = 20;

	private final DataContext context;
	private final BlockingQueue<ooId> queue;
	private ooId nextOid;

	QueryIterator(DataContext ctx, BlockingQueue<ooId> queue) {
		context = ctx;
		this.queue = queue;
	}

	public boolean hasNext() {
		if (nextOid != null) {
			return true;
		}
		try {
			while (true) {
				nextOid = queue.poll(POLL_MILLISECONDS, TimeUnit.MILLISECONDS);
				if (nextOid != null) {
					return true;
				}
				Future<?> task = getQueryTask();
				if (task != null && task.isDone()) {
					// the task may have queued its last ids just before finishing
					nextOid = queue.poll();
					if (nextOid != null) {
						return true;
					}
					checkTask(task);
					return false;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SolvelorException("Unable to retrieve query results: interrupted.", e);
		}
	}

	private void checkTask(Future<?> task) throws InterruptedException {
		try {
			task.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof SolvelorException) {
				throw (SolvelorException) cause;
			}
			// A cause that is not a SolvelorException is wrapped using its message, or the
			// execution exception itself is wrapped when there is no cause.
			throw new SolvelorException("Unable to complete query. " + (cause == null ? e.getMessage() : cause.getMessage()), cause == null ? e : cause);
		} catch (CancellationException e) {
			throw new SolvelorException("Unable to complete query: the query was cancelled.", e);
		}
	}

	@SuppressWarnings("unchecked")
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		ooId oid = nextOid;
		nextOid = null;

		Object result;
		context.beginTransaction();
		try {
			result = context.getSession().getFD().objectFrom(oid);
		} catch (ObjyRuntimeException e) {
			// Ends the transaction even on failure, passing along the error message, before
			// wrapping the exception.
			context.commitTransaction(e.getMessage());
			throw new SolvelorException("Unable to retrieve query result. " + e.getMessage(), e);
		}
		context.commitTransaction();
		return (T) result;
	}
}
