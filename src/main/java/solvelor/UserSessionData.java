package solvelor;

import com.dorvevik.db.app.SessionData;

/**
 * Session data that holds the authenticated User of a session.
 */
class UserSessionData implements SessionData {
	private User user;

	UserSessionData(User u) {
		user = u;
	}

	/**
	 * @return the authenticated user, or null
	 */
	User getUser() {
		return user;
	}

	/**
	 * Replace the authenticated user.
	 * 
	 * @param u
	 *            the user, or null to log out
	 */
	void setUser(User u) {
		user = u;
	}
}
