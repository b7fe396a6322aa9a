package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarAlgorithmId;
import com.dorlatro.protocol.otar.kmm.OtarKmm;
import com.dorlatro.protocol.otar.kmm.OtarKmmPreamble;

/**
 * OTAR message encryption using AES-OFB (128bits) or plaintext
 * 
 * The message indicator changes with every encrypted KMM. Unless a message indicator generator is
 * provided at construction, each OtarMessageCipher gets its own newly created generator.
 * 
 * A shared OtarMessageIndicatorGenerator must be used with care when encrypting from several threads.
 * 
 * OtarMessageCipher is independent of OtarMessageAutheticator so that each may support their own algoritham
 * IDs.  
 *
 */
public class OtarMessageCipher {
	/**
	 * Chosen once at construction from the algorithm ID.
	 */
	private OtarMessageCipherStrategy strategy;
	
	/**
	 * Constructor for plaintext
	 * 
	 * @throws OtarException
	 *            Unknown algorithm
	 */
	public OtarMessageCipher() throws OtarException {
		// CLEAR never uses keyId, TEK or generator, so zero and nulls are accepted.
		this(OtarAlgorithmId.CLEAR, 0, null, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param algId
	 *            Algoritham ID used to encrypt and decrypt KMMs
	 * @param keyId
	 *            TEK alias so that the end-point knows which static key to use
	 * @param tek
	 *            Static Traffic Encryption Key
	 * @throws OtarException
	 *            Unknown algorithm
	 */
	public OtarMessageCipher(final OtarAlgorithmId algId,
			final int keyId, final byte[] tek) throws OtarException {
		// Each cipher gets its own generator with a random starting MI.
		this(algId, keyId, tek, new OtarMessageIndicatorGenerator());
	}

	/**
	 * Constructor with sharable MI generator.
	 * 
	 * If an OtarMessageCipher is to be shared then each thread should
	 * have their own OtarMessageIndicatorGenerator otherwise 
	 * the MI will change arbitrarily.
	 * 
	 * @param algId
	 *            Algoritham ID used to encrypt and decrypt KMMs
	 * @param keyId
	 *            TEK alias so that the end-point knows which static key to use
	 * @param tek
	 *            Static Traffic Encryption Key
	 * @param miGenerator
	 * 			  MI generator
	 * @throws OtarException
	 *            Unknown algorithm
	 */
	public OtarMessageCipher(final OtarAlgorithmId algId,
			final int keyId, final byte[] tek, final OtarMessageIndicatorGenerator miGenerator) throws OtarException {
		// A null algId throws NullPointerException. For AES, a null generator throws
		// IllegalArgumentException in the strategy.
		switch (algId) {
		case CLEAR:
			strategy = new OtarMessageCipherClearStrategy();
			break;
			
		case AES:
			// The strategy also rejects a TEK that is not 32 bytes.
			if (tek == null || tek.length == 0) {
				throw new IllegalArgumentException("TEK not specified");
			}

			strategy = new OtarMessageCipherAesStrategy(keyId, tek, miGenerator);
			break;
			
		default:
			throw new OtarException("Unsupported algorithm: " + algId);			
		}
	}
	
	/**
	 * Encrypt a Key Management Message - KMM
	 * 
	 * @param kmm
	 *            An OTAR KMM form
	 * @return An OTAR KMM Preamble carrying an encrypted KMM body.
	 * @throws OtarException
	 *             Cannot encrypt the KMM
	 */
	public OtarKmmPreamble encrypt(final OtarKmm kmm)
			throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}
		
		// Each AES encryption steps the generator once, so consecutive KMMs use successive MIs.
		return strategy.encrypt(kmm);
	}
	
	/**
	 * Decrypt an Encrypted Key Management Message - EKMM
	 * 
	 * @param kmmPreamble
	 *            An OTAR KMM Preamble carrying an encrypted KMM body.
	 * @return An OTAR KMM form
	 * @throws OtarException
	 *             Unknown algorithm, not using the TEK the cipher was 
	 *             created with, cannot decrypt the KMM body
	 */
	public OtarKmm decrypt(final OtarKmmPreamble kmmPreamble) throws OtarException {
		if (kmmPreamble == null) {
			throw new IllegalArgumentException("KMM preamble not specified");
		}
		
		// The strategy rejects a preamble marked with a different algorithm.
		return strategy.decrypt(kmmPreamble);
	}
}
