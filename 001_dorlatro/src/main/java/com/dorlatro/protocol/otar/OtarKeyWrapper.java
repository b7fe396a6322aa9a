package com.dorlatro.protocol.otar;

/**
 * Key wrapping operations.
 * 
 * A 256bits AES KEK wraps 256bits AES keys.
 * 
 */
public class OtarKeyWrapper {
	/**
	 * Chosen by KEK length. Construction either sets it or throws, so it is never null afterwards.
	 */
	private OtarKeyWrapperStrategy strategy;
	
	/**
	 * Constructor.
	 * @param kek Shared Key Encryption Key
	 * @throws OtarException Unsupported KEK type
	 */
	public OtarKeyWrapper(final byte[] kek) throws OtarException {
		// A null or empty KEK throws IllegalArgumentException. Any length other than 32 bytes
		// throws OtarException.
		if (kek == null || kek.length == 0) {
			throw new IllegalArgumentException("KEK not specified");
		}

		else if (kek.length * 8 == OtarAesParameters.k) {
			strategy = new OtarKeyWrapperAesStrategy(kek);
		}

		else {
			throw new OtarException("Unsupported KEK type");
		}
	}
	
	/**
	 * Wrap a plaintext key.
	 * 
	 * @param plaintextKey The key to wrap
	 * @return A wrapped key
	 * @throws OtarException Unsupported plaintext key size, cannot wrap key
	 */
	public byte[] wrap(final byte[] plaintextKey) throws OtarException {
		return strategy.wrap(plaintextKey);
	}

	/**
	 * Unwrap a ciphertext key.
	 * 
	 * @param cipertextKey The key to unwrap
	 * @return An unwrapped key
	 * @throws OtarException Unsupported key block size, cannot unwrap key
	 */
	public byte[] unwrap(final byte[] cipertextKey) throws OtarException {
		return strategy.unwrap(cipertextKey);
	}
}
