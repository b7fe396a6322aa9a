package com.talnetix.base.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings such as stored passwords with a fixed key (AES), giving
 * Base64 text. The same input always gives the same output, so stored values can
 * be compared with freshly encrypted ones.
 */
public class SimpleStringEncrypter {

	private static final byte[] KEY = "Tl7x!rEc0rd#K3y9".getBytes(StandardCharsets.US_ASCII);
	private static final SimpleStringEncrypter instance = new SimpleStringEncrypter();

	private SimpleStringEncrypter() {
	}

	public static SimpleStringEncrypter getInstance() {
		return instance;
	}

	/**
	 * Encrypts the text.
	 *
	 * @param plain the text; null gives null
	 * @return the encrypted text in Base64
	 */
	public String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES not available", e);
		}
	}
}
