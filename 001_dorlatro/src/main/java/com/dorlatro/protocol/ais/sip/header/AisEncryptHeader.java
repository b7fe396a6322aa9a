package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;
import javax.sip.header.Parameters;

/**
 * This interface represents the protocol specific "Ais-Encrypt:" header. This
 * header provides the cryptographic parameter and initialization vector for
 * audio transmissions.
 * 
 * It has the following structure:
 * 
 * <pre>
 * 
 * Ais-Encrypt: ALGORITHM;IV=INITIALIZATION_VECTOR;KID=KEY_ID
 * </pre>
 * 
 * where "ALGORITHM" can be marked as "ARC4", "DES", "AES128" or "AES256". The parameter "IV"
 * denotes the initialization vector and the variable "KEY_ID" the ID of the key to use.
 * 
 */
public interface AisEncryptHeader extends Parameters, Header {

	/** The protocol specific header name **/
	public static final String NAME = "Ais-Encrypt";

	/** Name of parameter for the initialization vector **/
	public static final String IV = "IV";
	
	/** Name of parameter for the key id **/
	public static final String KID = "KID";

	/** Supported algorithms **/
	public static final String ARC4 = "ARC4";
	public static final String DES = "DES";
	public static final String AES128 = "AES128";
	public static final String AES256 = "AES256";

	/**
	 * List of supported cryptographic algorithm.
	 * 
	 */
	public static enum Algorithm {

		/**
		 * Each constant's id is the string written into the header body, taken from the string
		 * constants above.
		 */
		ARC4(AisEncryptHeader.ARC4), DES(AisEncryptHeader.DES), AES128(AisEncryptHeader.AES128), AES256(AisEncryptHeader.AES256);

		private String id;

		/**
		 * Reverse of getId. Matching is exact and case-sensitive, and an unknown or null id
		 * returns null rather than throwing, so callers must check the result. AisEncryptionType's
		 * PROPRIETARY and NONE have no counterpart in this enum, so such calls cannot be expressed
		 * in this header.
		 */
		public static Algorithm getEnum(String id) {
			Algorithm a = null;
			if (AisEncryptHeader.ARC4.equals(id)) {
				a = ARC4;
			} else if (AisEncryptHeader.DES.equals(id)) {
				a = DES;
			} else if (AisEncryptHeader.AES128.equals(id)) {
				a = AES128;
			} else if (AisEncryptHeader.AES256.equals(id)) {
				a = AES256;
			}
			return a;
		}

		private Algorithm(String id) {
			this.id = id;
		}
		
		/**
		 * This value is what AisEncrypt writes as the first token of the header body.
		 */
		public String getId() {
			return id;
		}
	};	

	/**
	 * Returns the algorithm as defined in the ENUM {@link Algorithm} in the
	 * header.
	 * 
	 * @return the algorithm.
	 */
	public Algorithm getAlgorithm();

	/**
	 * Set the algorithm attribute in the header to the new value.
	 * 
	 * @param algorithm
	 *            - the new algorithm parameter.
	 * @throws IllegalArgumentException
	 *             if the algorithm is not specified.
	 */
	public void setAlgorithm(Algorithm algorithm);

	/**
	 * Returns the key id.
	 * @return the key id
	 */
	public int getKeyId();

	/**
	 * Set the key id attribute in the header to the new value.
	 * 
	 * @param keyId
	 *            - the key id.
	 * @throws IllegalArgumentException
	 *             if the key id is not valid.
	 */
	public void setKeyId(int keyId);

	/**
	 * Return the initialization vector. 
	 * @return the initialization vector.
	 */
	public int getInitializationVector();

	/**
	 * Set the initialization vector attribute in the header to the new value.
	 * 
	 * @param iv
	 *            - the initialization vector.
	 * @throws IllegalArgumentException
	 *             if the initialization vector is not valid.
	 */
	public void setInitializationVector(int iv);

}
