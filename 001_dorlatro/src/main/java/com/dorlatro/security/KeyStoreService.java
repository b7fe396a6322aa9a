package com.dorlatro.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the key and trust managers for TLS clients, from the key store and trust store named by
 * the standard JSSE system properties (javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword,
 * javax.net.ssl.keyStoreType and the javax.net.ssl.trustStore* ones).  Without a trust store the
 * JDK's default trusted certificates are used; without a key store no client key is offered.
 */
public class KeyStoreService {

	private static Logger logger = LoggerFactory.getLogger(KeyStoreService.class);

	private static final KeyStoreService instance = new KeyStoreService();

	public static KeyStoreService getInstance() {
		return instance;
	}

	private KeyStoreService() {
	}

	private KeyStore load(String pathProperty, String passwordProperty, String typeProperty) throws GeneralSecurityException {
		String path = System.getProperty(pathProperty);
		if (path == null || path.isEmpty()) {
			return null;
		}
		String password = System.getProperty(passwordProperty);
		KeyStore keyStore = KeyStore.getInstance(System.getProperty(typeProperty, KeyStore.getDefaultType()));
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			keyStore.load(in, password == null ? null : password.toCharArray());
		} catch (IOException e) {
			throw new KeyStoreException("Cannot load key store " + path, e);
		}
		logger.info("Loaded key store " + path);
		return keyStore;
	}

	/**
	 * @return the key managers of the configured key store (none without a key store).
	 * @throws GeneralSecurityException if the key store cannot be read.
	 */
	public synchronized KeyManager[] getKeyManagers() throws GeneralSecurityException {
		KeyStore keyStore = load("javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType");
		if (keyStore == null) {
			return new KeyManager[0];
		}
		String password = System.getProperty("javax.net.ssl.keyStorePassword");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password == null ? null : password.toCharArray());
		return kmf.getKeyManagers();
	}

	/**
	 * @return the trust managers of the configured trust store, or of the JDK's default one.
	 * @throws GeneralSecurityException if the trust store cannot be read.
	 */
	public synchronized TrustManager[] getTrustManagers() throws GeneralSecurityException {
		KeyStore trustStore = load("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		return tmf.getTrustManagers();
	}
}
