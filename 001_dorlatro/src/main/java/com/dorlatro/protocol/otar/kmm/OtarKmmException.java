/*
 * Checked exception for KMM parsing and encoding failures, extending OtarException with the usual
 * message and cause constructors.
 */
package com.dorlatro.protocol.otar.kmm;

import com.dorlatro.protocol.otar.OtarException;

public class OtarKmmException extends OtarException {
	private static final long serialVersionUID = -582762052330809922L;

	public OtarKmmException(String message) {
		super(message);
	}

	public OtarKmmException(String message, Throwable cause) {
		super(message, cause);
	}

	public OtarKmmException(Throwable cause) {
		super(cause);
	}
}
