package com.dorlatro.api.rmm.jmx;

/**
 * Enumeration for possible RTP extension types.
 * 
 *
 */
public enum RtpExtensionType {
	/**
	 * No RTP extension is used.
	 */
	NONE,
	
	/**
	 * Hytera RTP extension.
	 */
	HYTERA,
	
	/**
	 * Omnitronics RTP extension.
	 */
	OMNITRONICS
}
