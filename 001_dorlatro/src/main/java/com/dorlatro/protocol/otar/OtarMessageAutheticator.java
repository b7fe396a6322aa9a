package com.dorlatro.protocol.otar;

import com.dorlatro.protocol.otar.kmm.OtarAlgorithmId;
import com.dorlatro.protocol.otar.kmm.OtarKmm;

/**
 * OTAR MAC generation and checking using AES
 * 
 * OtarMessageCipher is independent of OtarMessageAutheticator so each supports their own 
 * algoritham IDs.
 * 
 */
public class OtarMessageAutheticator {
	/**
	 * Chosen by algorithm ID at construction. Only AES is supported.
	 */
	private OtarMessageAutheticatorStrategy strategy;

	/**
	 * Constructor.
	 * 
	 * @param algId
	 *            The algoritham ID used to generate MACs and check for a MAC
	 *            match
	 * @param keyId
	 *            TEK alias so that the end-point knows which static key to use
	 * @param tek
	 *            Static Traffic Encryption Key
	 * @throws OtarException
	 *             Unknown algorithm
	 */
	public OtarMessageAutheticator(final OtarAlgorithmId algId,
			final int keyId, final byte[] tek) throws OtarException {
		// The TEK is checked before the algorithm. A null algId throws NullPointerException from
		// the switch.
		if (tek == null || tek.length == 0) {
			throw new IllegalArgumentException("TEK not specified");
		}

		switch (algId) {
		case AES:
			strategy = new OtarMessageAutheticatorAesStrategy(keyId, tek);
			break;

		default:
			throw new OtarException("Unsupported MAC algorithm: " + algId);
		}
	}

	/**
	 * Generate the message authenticator (MAC). The MAC payload depends on the
	 * KMM contents.
	 * 
	 * @param kmm
	 *            An OTAR KMM form. Its MAC kind and MAC fields will be
	 *            updated with the MAC.
	 * @return An updated OTAR KMM form with the MAC field updated
	 *         with the generated MAC.
	 * @throws OtarException
	 *             Cannot generate the MAC
	 */
	public OtarKmm generateMac(final OtarKmm kmm)
			throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}

		// The AES strategy updates this KMM in place and returns the same instance. On
		// OtarException its MAC kind and MAC are restored.
		return strategy.generateMac(kmm);
	}

	/**
	 * Verify the message authenticator (MAC). The MAC payload depends on the KMM
	 * contents.
	 * 
	 * @param kmm
	 *            An OTAR KMM form MAC generated using a {@link OtarAlgorithmId} protocol.
	 * @return True if the MAC matches the KMM, otherwise false
	 * @throws OtarException
	 *             Not using the TEK the OtarMessageAutheticator was created
	 *             with, cannot calculate the MAC
	 */
	public boolean verifyMac(final OtarKmm kmm) throws OtarException {
		if (kmm == null) {
			throw new IllegalArgumentException("KMM not specified");
		}
		
		// A MAC of the wrong length gives false. A different algorithm or TEK alias throws
		// instead.
		return strategy.verifyMac(kmm);
	}
}
