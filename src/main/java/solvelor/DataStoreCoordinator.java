package solvelor;

import com.dorvevik.db.DatabaseNotFoundException;
import com.dorvevik.db.DatabaseOpenException;
import com.dorvevik.db.app.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coordinates the sessions on one Solvelor data store (a federated database given by its
 * connection file).
 * 
 * Each thread gets its own DataContext, on its own session: query worker threads obtain and
 * close theirs independently of the thread that started the query.
 */
class DataStoreCoordinator {
	private final String connectionFile;

	/* the session opened to check the connection file, until a context takes it */
	private Session firstSession;

	/* the context of each thread */
	private final Map<Thread, DataContext> contexts = new HashMap<Thread, DataContext>();

	private boolean missingCentralPartitionErrorDisplayed = false;

	private DataStoreCoordinator(String connectionFile, Session firstSession) {
		this.connectionFile = connectionFile;
		this.firstSession = firstSession;
	}

	/**
	 * Open the data store described by a connection file.
	 * 
	 * @param connectionFile
	 *            path to the connection file
	 * @return a coordinator for the data store
	 * @throws DatabaseOpenException
	 *             if the data store cannot be opened
	 * @throws DatabaseNotFoundException
	 *             if the connection file does not exist
	 */
	static DataStoreCoordinator coordinatorWithConnectionFile(String connectionFile) throws DatabaseOpenException, DatabaseNotFoundException {
		Session s = new Session(connectionFile);
		return new DataStoreCoordinator(connectionFile, s);
	}

	/**
	 * @return the context of the calling thread, checking whether the data store is online
	 *         when the context is created
	 */
	DataContext getContext() {
		return getContext(true);
	}

	/**
	 * @param checkOnline
	 *            if true, check whether the data store is online when the context is created
	 * @return the context of the calling thread (a closed context is replaced)
	 */
	DataContext getContext(boolean checkOnline) {
		Thread t = Thread.currentThread();
		Session s;
		synchronized (this) {
			DataContext ctx = contexts.get(t);
			if (ctx != null && !ctx.isClosed()) {
				return ctx;
			}
			contexts.remove(t);
			s = firstSession;
			firstSession = null;
		}

		if (s == null) {
			s = new Session(connectionFile);
		}
		if (!checkOnline) {
			// make the new session the thread's current session (checking online begins a transaction)
			s.begin();
			s.commit();
		}

		DataContext ctx = DataContext.getContext(s, this, checkOnline);
		synchronized (this) {
			contexts.put(t, ctx);
		}
		return ctx;
	}

	/**
	 * End the session of a context that is being closed.
	 * 
	 * @param ctx
	 *            the context
	 */
	void closeContext(DataContext ctx) {
		Session s = ctx.getSession();
		synchronized (this) {
			for (Map.Entry<Thread, DataContext> entry : contexts.entrySet()) {
				if (entry.getValue() == ctx) {
					contexts.remove(entry.getKey());
					break;
				}
			}
		}
		if (s != null) {
			ctx.unregisterWithSession(s);
			s.terminate();
		}
	}

	/**
	 * Give a context a new session, ending its old one.
	 * 
	 * @param ctx
	 *            the context
	 */
	void resetSessionOnContext(DataContext ctx) {
		Session old = ctx.getSession();
		if (old != null) {
			ctx.unregisterWithSession(old);
			old.terminate();
		}

		Session s = new Session(connectionFile);
		s.begin();
		s.commit();
		ctx.setSession(s);
	}

	/**
	 * Close every context and session of this data store.
	 */
	void close() {
		List<DataContext> open;
		synchronized (this) {
			open = new ArrayList<DataContext>(contexts.values());
		}
		for (DataContext ctx : open) {
			ctx.close();
		}

		Session s;
		synchronized (this) {
			contexts.clear();
			s = firstSession;
			firstSession = null;
		}
		if (s != null) {
			s.terminate();
		}
	}

	boolean missingCentralPartitionErrorDisplayed() {
		return missingCentralPartitionErrorDisplayed;
	}

	void setMissingCentralPartitionErrorDisplayed(boolean displayed) {
		missingCentralPartitionErrorDisplayed = displayed;
	}
}
