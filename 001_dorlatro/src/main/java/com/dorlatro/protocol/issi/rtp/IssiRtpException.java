/*
 * Checked exception raised by the RTP block classes for short buffers, malformed payloads and
 * serialization failures, with an optional cause.
 */
package com.dorlatro.protocol.issi.rtp;

import com.dorlatro.protocol.issi.IssiException;

public class IssiRtpException extends IssiException {
	private static final long serialVersionUID = -9113584243991528958L;
	
	public IssiRtpException(String message) {
		super(message);
	}

	public IssiRtpException(String message, Throwable cause) {
		super(message, cause);
	}

	public IssiRtpException(Throwable cause) {
		super(cause);
	}
}
