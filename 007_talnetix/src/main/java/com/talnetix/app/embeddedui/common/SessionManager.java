package com.talnetix.app.embeddedui.common;

/**
 * Ends an administrator's keypad session after a time without key presses,
 * unless a long task (an upgrade check, a recorder ID change) prevents it.
 */
public class SessionManager {

	/** Time without key presses after which the session ends (ms). */
	public static final long SESSION_TIMEOUT = 5 * 60 * 1000L;

	private static SessionManager instance;

	private volatile boolean preventTimeout;
	private volatile long lastActivity = System.currentTimeMillis();

	private SessionManager() {
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public void setPreventTimeout(boolean prevent) {
		preventTimeout = prevent;
		userActivity();
	}

	/**
	 * Notes a key press: the timeout starts again.
	 */
	public void userActivity() {
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Ends the administrator's session when it has timed out at the given time.
	 *
	 * @return whether the session ended now
	 */
	public boolean checkTimeout(long now) {
		SessionState state = SessionState.getInstance();
		if (preventTimeout || !state.isAdminUser() || now - lastActivity < SESSION_TIMEOUT) {
			return false;
		}
		state.logout();
		return true;
	}
}
