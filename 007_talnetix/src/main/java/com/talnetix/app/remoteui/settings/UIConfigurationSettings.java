package com.talnetix.app.remoteui.settings;

import com.talnetix.base.util.SimpleStringEncrypter;

import java.io.Serializable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The UIConfigurationSettings hold a list of UserProfile(s).
 */
public class UIConfigurationSettings implements Serializable {

    /**
     *  UIConfigurationSettings constructor.
     */
    public UIConfigurationSettings() {
        logger.debug("Create new UIConfigurationSettings");

        // A new configuration always holds one default profile and a null lastUser, so
        // isFirstTimeLoading() starts true.
        userProfiles = new Vector();
        localIPAddress = null;
        managerBasePort = DEFAULT_MANAGER_BASE_PORT;
        userProfiles.add(new UserProfile());
    }

    /**
     * Copy constructor
     *
     *@param org  The settings to copy
     */
    public UIConfigurationSettings(UIConfigurationSettings org) {
        // Deep copy: strings are copied only when non-null, and each profile goes through the
        // UserProfile copy constructor.
        managerBasePort = org.managerBasePort;
        if (org.lastUser != null) {
            lastUser = new String(org.lastUser);
        }
        if (org.localIPAddress != null) {
            localIPAddress = new String(org.localIPAddress);
        }
        userProfiles = new Vector(org.userProfiles.size());
        for (int i = 0; i < org.userProfiles.size(); i++) {
            userProfiles.add(new UserProfile((UserProfile) org.userProfiles.get(i)));
        }
    }


    public int getNumberOfUsers() {
        return userProfiles.size();
    }

    /**
     *  Gets the numberAdminUsers.
     *
     *@return   The numberAdminUsers value
     */
    public int getNumberAdminUsers() {
        int adminUsers = 0;

        for (int i = 0; i < userProfiles.size(); i++) {
            UserProfile profile = (UserProfile) userProfiles.elementAt(i);

            if (profile.isAdminUser()) {
                adminUsers = adminUsers + 1;
            }
        }
        return adminUsers;
    }

    /**
     *  Remove a user profile from the list
     */
    public void removeUserProfile(int index) {
        // Throws for an index outside 0..size-1; lastUser is not cleared even if it named the
        // removed profile.
        userProfiles.remove(index);
    }

    /**
     *  Gets the user profiles.
     *
     *@return   The userProfiles value in list order
     */
    public UserProfile[] getUserProfiles() {
        // New array, but it holds the stored profile objects, so changing an entry changes this
        // configuration.
        UserProfile[] retProfiles = new UserProfile[userProfiles.size()];
        if (userProfiles.size() > 0) {
            userProfiles.copyInto(retProfiles);
        }

        return retProfiles;
    }

    /**
     *  Sets the userProfiles attribute of the UIConfigurationSettings object.
     *
     *@param  newProfiles  The new userProfiles value
     */
    public void setUserProfiles(UserProfile[] newProfiles) {
        // A null array throws here; elements are stored as given, and lastUser is left unchanged.
        logger.debug("Set user profiles " + newProfiles.length);
        userProfiles = new Vector(newProfiles.length);
        for (int i = 0; i < newProfiles.length; i++) {
            userProfiles.addElement(newProfiles[i]);
        }
    }


    /**
     *  Gets the userProfile attribute of the UIConfigurationSettings object.
     */
    public UserProfile getUserProfile(int i) {
        return (UserProfile) userProfiles.elementAt(i);
    }

    /**
     *  Gets the userProfile attribute of the UIConfigurationSettings object
     *
     *@param  userName  The user name to look for
     *@return           The userProfile value, or null if not found
     */
    public UserProfile getUserProfile(String userName) {
        for (int i = 0; i < userProfiles.size(); i++) {
            UserProfile up = (UserProfile) userProfiles.get(i);
            // Case-sensitive match, first hit wins; a profile with a null user name throws here.
            if (up.getUserName().equals(userName)) {
                return up;
            }
        }
        return null;
    }

    /**
     *  Replaces the stored profile with the same user name
     *
     *@param  profile  The new userProfile value
     */
    public void setUserProfile(UserProfile profile) {
        logger.debug("Set user profile " + profile.getUserName());
        // Replaces every profile with that name; if none matches, nothing is added and lastUser
        // stays unchanged.
        for (int i = 0; i < userProfiles.size(); i++) {
            UserProfile up = (UserProfile) userProfiles.get(i);
            if (up.getUserName().equals(profile.getUserName())) {
                userProfiles.setElementAt(profile, i);
                lastUser = up.getUserName();
            }
        }
    }

    /**
     *  Adds a user profile to the list and makes it the last user
     *
     *@param  profile  The profile to be added
     */
    public void addUserProfile(UserProfile profile) {
        // No duplicate check; after adding an existing name, lookups by name still return the
        // earlier profile.
        logger.debug("Add new user profile " + profile.getUserName());
        userProfiles.add(profile);
        lastUser = profile.getUserName();
    }

    /**
     *  Test for user/password combination
     *
     *@param  userName  The user name
     *@param  password  The plain password
     *@return           true if the user exists and the password matches
     */
    public boolean approveUser(String userName, String password) {
        UserProfile user = getUserProfile(userName);
        // Stored passwords must be in encrypted form, since the plain input is encrypted before
        // comparing; an unknown user gives false.
        if (user != null && user.getPassword().equals(SimpleStringEncrypter.getInstance().encrypt(password))) {
            return true;
        }
        return false;
    }


    /**
     *  Returns the last user.
     *
     *@return    The lastUser value
     */
    public String getLastUser() {
        return lastUser;
    }

    /**
     *  Sets the last user.
     *
     *@param  name  The new lastUser value
     */
    public void setLastUser(String name) {
        lastUser = name;
    }


    /**
     *  Returns the local IP address of the workstation.
     *
     *@return    The localIPAddress value
     */
    public String getLocalIPAddress() {
        return localIPAddress;
    }

    /**
     *  Sets the local IP address of the workstation.
     *
     *@param  localIPAddress  The new localIPAddress value
     */
    public void setLocalIPAddress(String localIPAddress) {
        this.localIPAddress = localIPAddress;
    }

    /**
     *  Returns the currently set base port
     *
     *@return    The managerBasePort value
     */
    public int getManagerBasePort() {
        return managerBasePort;
    }

    /**
     *  Sets the base port
     *
     *@param  managerBasePort  The new managerBasePort value
     */
    public void setManagerBasePort(int managerBasePort) {
        this.managerBasePort = managerBasePort;
    }


    /**
     *  True as long as no last user has been set.
     *
     *@return    The firstTimeLoading value
     */
    public boolean isFirstTimeLoading() {
        return lastUser == null;
    }


    /**
     *  Returns a string representation of the object.
     *
     *@return    A description of the user profiles
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("UIConfigurationSettings : ");
        for (int i = 0; i < userProfiles.size(); i++) {
            UserProfile up = (UserProfile) userProfiles.get(i);
            if (up != null) {
                buf.append("\nUser " + i + " *** "
                        + up.toString());
            }
        }
        return buf.toString();
    }

    /**
     * Used whenever no stored value exists, e.g. a fresh configuration reports base port 10001.
     */
    public final static int DEFAULT_MANAGER_BASE_PORT = 10001;

    private static Logger logger = LoggerFactory.getLogger("com.talnetix.base.settings");
    private String lastUser;
    private Vector userProfiles;
    private String localIPAddress;
    private int managerBasePort;

    public static void main(String[] args) {
        // Going through the singleton loads both settings files, or falls back to defaults, before
        // printing.
        UIConfigurationSettings uc = RemoteUIDB.getInstance().getUIConfigurationSettings();
        System.out.println(uc.toString());
    }

}
