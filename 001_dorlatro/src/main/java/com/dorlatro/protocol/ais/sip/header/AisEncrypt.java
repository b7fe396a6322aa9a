package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;
import java.util.Objects;

import javax.sip.header.ExtensionHeader;

/**
 * The class represents the protocol specific "Ais-Encrypt:" header. This header
 * provides the cryptographic parameter and initialization vector for audio
 * transmissions.
 * 
 * It has the following structure:
 * 
 * Ais-Encrypt: ALGORITHM;IV=INITIALIZATION_VECTOR;KID=KEY_ID
 * 
 * where "ALGORITHM" can be marked as "ARC4", "DES", "AES128" or "AES256". The
 * parameter "IV" denotes the initialization vector and the variable
 * "KEY_ID" the ID of the key to use.
 * 
 */
public class AisEncrypt extends ParametersHeader implements AisEncryptHeader, ExtensionHeader {

	private static final long serialVersionUID = 7903652026725521631L;

	private Algorithm algorithm;

	@Override
	protected StringBuilder encodeBody(StringBuilder buffer) {
		// Without an algorithm the body is empty, and any IV or KID parameters are not written
		// either.
		if (algorithm == null) {
			return buffer;
		}
		buffer.append(algorithm.getId());
		// Parameters follow the algorithm after a semicolon, for example AES128;KID=3.
		if (!parameters.isEmpty()) {
			buffer.append(";");
			parameters.encode(buffer);
		}
		return buffer;
	}

	/**
	 * Default constructor.
	 */
	public AisEncrypt() {
		super(NAME);
	}

	/**
	 * Check if the given header is equal to this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// ensure extending does not impair symmetry
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		AisEncrypt other = (AisEncrypt) obj;
		// Algorithm and parameters must both match. Two headers with no algorithm compare on their
		// parameters alone.
		return Objects.equals(algorithm, other.algorithm) && equalParameters(other);
	}

	/**
	 * Parsing a value is not supported; always throws.
	 */
	public void setValue(String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	@Override
	public Algorithm getAlgorithm() {
		return algorithm;
	}

	@Override
	public void setAlgorithm(final Algorithm algorithm) {
		// Null is rejected, so once an algorithm is set it cannot return to null.
		if (algorithm == null) {
			throw new IllegalArgumentException("Algorithm not specified");
		}
		this.algorithm = algorithm;
	}

	@Override
	public int getKeyId() {
		return getParameterAsInt(KID);
	}

	@Override
	public void setKeyId(int keyId) {
		if (keyId < 0 || keyId > 256) {
			throw new IllegalArgumentException("Accepting key IDs between 0 and 256, inclusive");
		}
		// Any earlier KID is removed before the new value is stored, so the header never carries
		// an old key ID alongside the new one.
		removeParameter(KID);
		setParameter(KID, keyId);
	}

	@Override
	public int getInitializationVector() {
		return getParameterAsInt(IV);
	}

	@Override
	public void setInitializationVector(int iv) {
		if (iv < 0 || iv > 65535) {
			throw new IllegalArgumentException("Accepting IVs between 0 and 2^31-1, inclusive");
		}
		removeParameter(IV);
		setParameter(IV, iv);
	}

}
