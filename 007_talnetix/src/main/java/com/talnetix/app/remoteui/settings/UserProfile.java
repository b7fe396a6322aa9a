package com.talnetix.app.remoteui.settings;

import com.talnetix.base.util.SimpleStringEncrypter;

import java.io.Serializable;

/**
 *  A user of the remote UI: name, encrypted password and whether the user
 *  administers the recorder.
 */
public class UserProfile implements Serializable {

    /**
     *  Creates the default profile: the administrator with an empty password.
     */
    public UserProfile() {
        userName = DEFAULT_USER_NAME;
        password = SimpleStringEncrypter.getInstance().encrypt("");
        adminUser = true;
    }

    /**
     * Copy constructor
     *
     *@param org  The profile to copy
     */
    public UserProfile(UserProfile org) {
        userName = org.userName;
        password = org.password;
        adminUser = org.adminUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     *  Returns the password as encrypted by SimpleStringEncrypter.
     */
    public String getPassword() {
        return password;
    }

    /**
     *  Sets the password.
     *
     *@param  password  The password encrypted by SimpleStringEncrypter
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAdminUser() {
        return adminUser;
    }

    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }

    @Override
    public String toString() {
        return userName + (adminUser ? " (administrator)" : "");
    }

    public final static String DEFAULT_USER_NAME = "admin";

    private String userName;
    private String password;
    private boolean adminUser;
}
