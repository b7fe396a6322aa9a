package com.dorlatro.protocol.sip.siprec;

/**
 * Invalid or inconsistent SIPREC metadata.
 */
public class SiprecException extends Exception {

	private static final long serialVersionUID = 1L;

	public SiprecException(String message) {
		super(message);
	}

	public SiprecException(String message, Throwable cause) {
		super(message, cause);
	}
}
