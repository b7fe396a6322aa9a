package com.dorlatro.security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.config.Ini;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro implementation of a security provider.
 *
 */
public class ShiroSecurityProvider implements SecurityProvider {
    private static Logger logger = LoggerFactory.getLogger(ShiroSecurityProvider.class);

    /**
     * Stores the security manager used by the provider
     */
    private org.apache.shiro.mgt.SecurityManager securityManager;

    /**
     * Stores the currently-authenticated subject or the anonymous subject if no authentication has taken place
     */
    private Subject subject;

    /**
     * Construct a new provider, reading the Shiro configuration from an INI object.
     *
     * @param shiroIni The Shiro INI configuration
     */
    public ShiroSecurityProvider(Ini shiroIni) {
	super();
	logger.info("Shiro security provider initialising ...");

	// Create the security manager factory from the configuration
	Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(shiroIni);

	// Create the security manager itself and install it as the application-wide security manager
	securityManager = factory.getInstance();
	// The security manager is installed statically, so the provider constructed last replaces it
	// for the whole application. The subject fetched below is bound to that manager.
	SecurityUtils.setSecurityManager(securityManager);

	// Ensure a subject instance exists. This will be the anonymous subject.
	subject = SecurityUtils.getSubject();

	logger.info("Shiro security provider ready");
    }

    /**
     * Construct a new provider, configuring it to use the realm to make its authentication and
     * authorisation decisions.
     *
     * @param realm The realm used for authentication and authorisation
     */
    public ShiroSecurityProvider(Realm realm) {
	super();
	logger.info("Shiro security provider initialising ...");

	// Create the security manager using the provided realm
	DefaultSecurityManager secMgr = new DefaultSecurityManager(realm);

	// Set session timeout to infinite
	DefaultSessionManager sesMgr = (DefaultSessionManager) secMgr.getSessionManager();
	// A negative global timeout means sessions never expire. The cast relies on the default
	// session manager of a DefaultSecurityManager being a DefaultSessionManager.
	sesMgr.setGlobalSessionTimeout(-1);

	// Cache results for realm authentication and authorisation
	secMgr.setCacheManager(new MemoryConstrainedCacheManager());

	// Install the security manager as the application-wide security manager
	securityManager = secMgr;
	SecurityUtils.setSecurityManager(securityManager);

	// Ensure a subject instance exists. This will be the anonymous subject.
	subject = SecurityUtils.getSubject();

	logger.info("Shiro security provider ready");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void login(String userName, String password) throws SecurityException {
	// When the subject is already authenticated, the supplied credentials are never checked and no
	// exception is thrown. A second login under another user name therefore has no effect until
	// logout.
	if (!subject.isAuthenticated()) {
	    UsernamePasswordToken token = new UsernamePasswordToken(userName, password);
	    try {
		subject.login(token);
	    }
	    catch (AuthenticationException e) {
		// Every authentication failure, whether an unknown account or wrong credentials, surfaces
		// with the same message. The cause is kept for diagnosis.
		throw new SecurityException("Sign in denied", e);
	    }
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logout() {
	// The same subject instance is kept after logout and is reused by the next login.
	subject.logout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthenticated() {
	return subject.isAuthenticated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorised(String permission) {
	return subject.isPermitted(permission);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorisedAll(String... permissions) {
	return subject.isPermittedAll(permissions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorisedAny(String... permissions) {
	// One flag comes back per permission, in order. An empty permission list yields false.
	boolean[] authorisations = subject.isPermitted(permissions);
	for (boolean authorised : authorisations) {
	    if (authorised)
		return true;
	}

	return false;
    }

}
