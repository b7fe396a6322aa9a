package com.dorlatro.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Test;

/**
 * C12: the Shiro security provider signs in the subjects of a caller's subject provider
 * (salted, hashed passwords) and answers their permissions.
 */
public class ShiroSecurityProviderTest {

	@After
	public void cleanUp() {
		ThreadContext.unbindSubject();
		ThreadContext.unbindSecurityManager();
		SecurityUtils.setSecurityManager(null);
	}

	@Test
	public void loginAndPermissions() {
		String salt = "c2FsdC0xMjM0";	// Base64 of "salt-1234"
		Map<String, SecuritySubject> users = new HashMap<String, SecuritySubject>();
		users.put("alice", new SecuritySubject("alice", new Sha256Hash("secret", "salt-1234", 1024).toBase64(), salt,
				Arrays.asList(new SecurityPermission("config", "read,write"), new SecurityPermission("audit", "*"))));
		SecuritySubjectProvider provider = users::get;

		SecurityProvider sp = new ShiroSecurityProvider(new ShiroSecurityRealm(provider));
		for (String[] bad : new String[][] { { "alice", "wrong" }, { "bob", "secret" } }) {
			try {
				sp.login(bad[0], bad[1]);
				fail("signed in " + bad[0] + "/" + bad[1]);
			} catch (SecurityException e) { }
		}
		assertFalse(sp.isAuthenticated());
		assertFalse(sp.isAuthorised("config:read"));

		sp.login("alice", "secret");
		assertTrue(sp.isAuthenticated());
		assertTrue(sp.isAuthorised("config:write"));
		assertTrue(sp.isAuthorised("audit:delete"));
		assertFalse(sp.isAuthorised("license:read"));
		assertTrue(sp.isAuthorisedAll("config:read", "audit:read"));
		assertFalse(sp.isAuthorisedAll("config:read", "license:read"));
		assertTrue(sp.isAuthorisedAny("license:read", "config:read"));
		assertFalse(sp.isAuthorisedAny("license:read", "config:delete"));

		sp.logout();
		assertFalse(sp.isAuthenticated());
		assertFalse(sp.isAuthorised("config:read"));
	}
}
