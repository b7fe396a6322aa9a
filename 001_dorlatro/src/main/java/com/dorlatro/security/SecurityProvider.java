package com.dorlatro.security;

/**
 * Authenticates the application's user and answers whether the user holds permissions.
 * <P>
 * Permissions are strings of the form <i>domain</i>:<i>actions</i> (see {@link SecurityPermission}).
 */
public interface SecurityProvider {

    /**
     * Sign in the user, unless already signed in.
     *
     * @param userName the user's name
     * @param password the user's password
     * @throws SecurityException if the sign in is denied
     */
    void login(String userName, String password) throws SecurityException;

    /**
     * Sign out the user.
     */
    void logout();

    /**
     * @return true if the user has signed in
     */
    boolean isAuthenticated();

    /**
     * @param permission a permission, e.g. "config:write"
     * @return true if the user holds the permission
     */
    boolean isAuthorised(String permission);

    /**
     * @return true if the user holds all the permissions
     */
    boolean isAuthorisedAll(String... permissions);

    /**
     * @return true if the user holds at least one of the permissions
     */
    boolean isAuthorisedAny(String... permissions);

}
