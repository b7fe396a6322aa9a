/*
 * Wraps and unwraps 256-bit AES keys under a 256-bit AES key-encryption key using the JCE
 * "AES/KW/NoPadding" cipher. Each call builds its own Cipher, so calls share only the key spec.
 */
package com.dorlatro.protocol.otar;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES key wrap (KW) algorithm.
 * 
 * 
 */
class OtarKeyWrapperAesStrategy implements OtarKeyWrapperStrategy {
	private Key kekKey;

	public OtarKeyWrapperAesStrategy(final byte[] kek) throws OtarException {
		if (kek == null || kek.length == 0) {
			throw new IllegalArgumentException("KEK not specified");
		}
		// Only a 32-byte KEK passes, since 32 * 8 equals OtarAesParameters.k.
		if (kek.length * 8 != OtarAesParameters.k) {
			throw new IllegalArgumentException(
					"KEK is not an acceptable AES key"
							+ ", accepting 256bit AES keys only");
		}

		this.kekKey = new SecretKeySpec(kek, "AES");
	}

	public byte[] wrap(final byte[] plaintextKey) throws OtarException {
		if (plaintextKey == null || plaintextKey.length == 0) {
			throw new IllegalArgumentException("Plaintext key not specified");
		}
		
		// A key of the wrong size raises an OtarException, while a missing key raises an
		// IllegalArgumentException.
		if (plaintextKey.length * 8 != OtarAesParameters.k) {
			throw new OtarException("Unsupported plaintext key size");
		}
		
		Key keySpec = new SecretKeySpec(plaintextKey, "AES");

		try {
			Cipher aesCipher = Cipher.getInstance("AES/KW/NoPadding");
			aesCipher.init(Cipher.WRAP_MODE, kekKey);

			return aesCipher.wrap(keySpec);
		} catch (GeneralSecurityException e) {
			throw new OtarException("Cannot wrap key", e);
		}
	}
	
	public byte[] unwrap(final byte[] cipertextKey) throws OtarException {
		if (cipertextKey == null || cipertextKey.length == 0) {
			throw new IllegalArgumentException("Cipertext key not specified");
		}
		
		// AES key wrap adds one 8-byte integrity block, so a 32-byte key wraps to 40 bytes, which
		// matches OtarAesParameters.L.
		if (cipertextKey.length != OtarAesParameters.L) {
			throw new OtarException("Unsupported key block size");
		}

		try {
			Cipher aesCipher = Cipher.getInstance("AES/KW/NoPadding");
			aesCipher.init(Cipher.UNWRAP_MODE, kekKey);
			
			// If the integrity check fails, for example because the key was wrapped under a
			// different KEK, this throws a GeneralSecurityException, which becomes an
			// OtarException.
			Key key = aesCipher.unwrap(cipertextKey, "AES", Cipher.SECRET_KEY);

			return key.getEncoded();
		} catch (GeneralSecurityException e) {
			throw new OtarException("Cannot unwrap key", e);
		}
	}
}
