/*
 * Checked error that AisRtpExtension raises when the header bytes do not fit the expected layout;
 * it extends OmniException and only forwards the message and cause.
 */
package com.dorlatro.protocol.ais.rtp;

import com.dorlatro.protocol.omni.OmniException;

public class AisRtpException extends OmniException {
	
	private static final long serialVersionUID = -1792735376359715325L;

	public AisRtpException(String message) {
		super(message);
	}

	public AisRtpException(String message, Throwable cause) {
		super(message, cause);
	}

	public AisRtpException(Throwable cause) {
		super(cause);
	}
	
}
