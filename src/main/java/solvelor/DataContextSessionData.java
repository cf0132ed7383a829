package solvelor;

import com.dorvevik.db.app.SessionData;

/**
 * Session data that registers a DataContext with its session.
 */
class DataContextSessionData implements SessionData {
	private DataContext context;

	DataContextSessionData(DataContext ctx) {
		context = ctx;
	}

	/**
	 * @return the registered context, or null
	 */
	DataContext getContext() {
		return context;
	}

	/**
	 * @param ctx
	 *            the context to register, or null to unregister
	 */
	void setContext(DataContext ctx) {
		context = ctx;
	}
}
