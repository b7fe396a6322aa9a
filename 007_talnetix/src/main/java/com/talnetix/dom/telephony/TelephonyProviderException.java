package com.talnetix.dom.telephony;

/**
 * A telephony provider (GenV, sniffer) cannot do what was asked of it.
 *
 */
public class TelephonyProviderException extends Exception {
	private static final long serialVersionUID = 6061370325263524373L;

	public TelephonyProviderException(String message) {
		super(message);
	}

	public TelephonyProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
