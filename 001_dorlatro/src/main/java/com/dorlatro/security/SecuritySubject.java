package com.dorlatro.security;

import java.util.Collection;
import java.util.Collections;

/**
 * A subject (user) that may sign in: its name, stored credentials and permissions.
 * <P>
 * The stored password is the Base64 form of the SHA-256 hash of the password, salted with the salt
 * and hashed 1024 times (as Shiro's Sha256Hash(password, salt, 1024) computes it); the salt is
 * stored in Base64 form too.
 */
public class SecuritySubject {

    private final String name;
    private final String password;
    private final String salt;
    private final Collection<SecurityPermission> permissions;

    public SecuritySubject(String name, String password, String salt, Collection<SecurityPermission> permissions) {
	this.name = name;
	this.password = password;
	this.salt = salt;
	this.permissions = permissions == null ? Collections.<SecurityPermission>emptyList() : permissions;
    }

    public String getName() {
	return name;
    }

    /**
     * @return the hashed password, Base64 encoded
     */
    public String getPassword() {
	return password;
    }

    /**
     * @return the password salt, Base64 encoded
     */
    public String getSalt() {
	return salt;
    }

    public Collection<SecurityPermission> getPermissions() {
	return permissions;
    }

}
