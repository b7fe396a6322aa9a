package com.dorlatro.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts passwords kept in configuration files, and decrypts them again.
 * <p>
 * A stored password is the Base64 text of a random IV followed by the AES/CBC cipher text of
 * the password under the product's fixed key.  It keeps passwords from being read off a
 * configuration file at a glance; it is not a secret from anyone holding this class.
 */
public class PasswordUtility {

	private static Logger logger = LoggerFactory.getLogger(PasswordUtility.class);

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_PHRASE = "com.dorlatro.security.PasswordUtility";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	private PasswordUtility() {
	}

	private static SecretKeySpec getKey() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * @param password the plain password.
	 * @return the encrypted password, Base64 text.
	 */
	public static String encrypt(String password) {
		if (password == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] stored = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(stored);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt password", e);
		}
	}

	/**
	 * @param encrypted a password encrypted by {@link #encrypt(String)}.
	 * @return the plain password; a value that is not an encrypted password (one written by hand
	 *         into a configuration file) is returned as it is.
	 */
	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] stored = Base64.getDecoder().decode(encrypted);
			if (stored.length <= IV_LENGTH) {
				throw new IllegalArgumentException("Too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(stored, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			logger.warn("Password is not encrypted, using it as it is");
			return encrypted;
		}
	}
}
