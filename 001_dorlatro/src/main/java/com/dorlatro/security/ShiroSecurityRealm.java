package com.dorlatro.security;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SaltedAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encompasses the subject identity and credentials to authenticate and the collection
 * of permissions they have.
 */
public class ShiroSecurityRealm extends AuthorizingRealm {
    private static Logger logger = LoggerFactory.getLogger(ShiroSecurityRealm.class);

    /**
     * Field for the object used to retrieve user details, including permissions
     */
    private SecuritySubjectProvider subjectProvider;

    /**
     * Construct a new realm object.
     *
     * @param subjectProvider The subject provider that returns user details, including permissions
     */
    public ShiroSecurityRealm(SecuritySubjectProvider subjectProvider) {
	// No cache manager and no credentials matcher are passed here. The matcher is installed below.
	super(null, null);
	if (subjectProvider == null) {
	    throw new IllegalArgumentException("Specify a subject provider");
	}

	// Record the provider
	this.subjectProvider = subjectProvider;

	// Hash passed-in credentials, decode stored credentials and hash count for password hashing
	HashedCredentialsMatcher matcher = new HashedCredentialsMatcher("SHA-256");
	// Stored credentials are expected to be Base64 encoded rather than hex.
	matcher.setStoredCredentialsHexEncoded(false);
	// This count must equal the one used when the stored hashes were made. Changing it makes every
	// stored password fail to match.
	matcher.setHashIterations(1024);
	setCredentialsMatcher(matcher);
	logger.info("Shiro application realm initialised as " + getName());
    }

    /**
     * Interface implementation to retrieve details of subject permissions
     *
     * @param principals list of principles for retrieving permission information
     * @return permission information for the user
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
	// Ensure we have something
	if (principals == null || principals.isEmpty()) {
	    throw new AuthorizationException("Principals required");
	}
	// The cast assumes the primary principal is the user name string. doGetAuthenticationInfo only
	// accepts UsernamePasswordToken, so that holds for subjects authenticated through this realm.
	String userName = (String) getAvailablePrincipal(principals);
	if (userName == null) {
	    throw new AuthenticationException("No available principal to authorize");
	}

	// Get the subject, if it exists
	SecuritySubject securitySubject = null;
	try {
	    securitySubject = subjectProvider.getSubject(userName);
	}
	catch (PersistenceException e) {
	    // Persistence failures are reported as authentication failures, even during an
	    // authorisation lookup.
	    throw new AuthenticationException(e);
	}

	if (securitySubject == null) {
	    throw new UnknownAccountException("User [" + userName + "] does not exist");
	}

	// Structure the information in the subject; roles are not used, so the role set stays empty
	Set<String> rolesSet = new HashSet<String>();
	Set<String> permissionsSet = new HashSet<String>();
	for (SecurityPermission permission : securitySubject.getPermissions()) {
	    // Each permission becomes a Shiro wildcard string "domain:actions". For example, domain
	    // "camera" with actions "view,edit" gives "camera:view,edit", which grants both actions.
	    permissionsSet.add(permission.getDomain() + ":" + permission.getActions());
	}

	SimpleAuthorizationInfo sai = new SimpleAuthorizationInfo(rolesSet);
	sai.setStringPermissions(permissionsSet);
	return sai;
    }

    /**
     * Interface implementation to supply Shiro with the information that it needs to be able to
     * authenticate the user's identity and credentials.
     *
     * @param token the user name and password token of the user to authenticate
     * @return details of the user as retrieved from persistence
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
	// Ensure we have a user in the token
	UsernamePasswordToken upToken = (UsernamePasswordToken) token;
	// The cast limits this realm to UsernamePasswordToken. Any other token type fails with a
	// ClassCastException instead of an AuthenticationException.
	String userName = upToken.getUsername();
	if (userName == null) {
	    throw new AuthenticationException("User name required");
	}

	// Get the subject, if it exists
	SecuritySubject securitySubject = null;
	try {
	    securitySubject = subjectProvider.getSubject(userName);
	}
	catch (PersistenceException e) {
	    throw new AuthenticationException(e);
	}

	if (securitySubject == null) {
	    throw new UnknownAccountException("User [" + userName + "] does not exist");
	}

	// Get the subject to structure the authentication info we must return to Shiro
	SaltedAuthenticationInfo sai = new SecuritySubjectSaltedAuthenticationInfo(securitySubject);
	return sai;
    }
}
