package com.talnetix.app.embeddedui.common;

import com.talnetix.app.remoteui.settings.RemoteUIDB;
import com.talnetix.app.remoteui.settings.UIConfigurationSettings;
import com.talnetix.app.remoteui.settings.UserProfile;
import com.talnetix.base.util.SimpleStringEncrypter;

/**
 * Who is using the keypad UI: nobody special, or an administrator who logged in
 * with an administrator's password of the UI user profiles.
 */
public class SessionState {

	private static SessionState instance;

	private volatile boolean adminUser;

	private SessionState() {
	}

	public static synchronized SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}

	public boolean isAdminUser() {
		return adminUser;
	}

	/**
	 * Logs in as administrator when the password is an administrator's.
	 *
	 * @return whether the login succeeded
	 */
	public boolean login(String password) {
		String encrypted = SimpleStringEncrypter.getInstance().encrypt(password);
		UIConfigurationSettings users = RemoteUIDB.getInstance().getUIConfigurationSettings();
		for (int i = 0; i < users.getNumberOfUsers(); i++) {
			UserProfile profile = users.getUserProfile(i);
			if (profile.isAdminUser() && encrypted.equals(profile.getPassword())) {
				adminUser = true;
				return true;
			}
		}
		return false;
	}

	public void logout() {
		adminUser = false;
	}
}
