package com.dorlatro.security;

import org.apache.shiro.authc.SaltedAuthenticationInfo;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.ByteSource;

/**
 * The authentication info Shiro matches a sign in against: a subject's name, stored password hash and salt.
 */
public class SecuritySubjectSaltedAuthenticationInfo implements SaltedAuthenticationInfo {
    private static final long serialVersionUID = 2310470361727342846L;

    private final PrincipalCollection principals;
    private final String credentials;
    private final ByteSource credentialsSalt;

    public SecuritySubjectSaltedAuthenticationInfo(SecuritySubject subject) {
	principals = new SimplePrincipalCollection(subject.getName(), ShiroSecurityRealm.class.getSimpleName());
	credentials = subject.getPassword();
	credentialsSalt = ByteSource.Util.bytes(Base64.decode(subject.getSalt()));
    }

    @Override
    public PrincipalCollection getPrincipals() {
	return principals;
    }

    /**
     * @return the Base64 encoded password hash
     */
    @Override
    public Object getCredentials() {
	return credentials;
    }

    @Override
    public ByteSource getCredentialsSalt() {
	return credentialsSalt;
    }

}
