package com.dorlatro.protocol.rtp;

public class RtpException extends Exception {
	private static final long serialVersionUID = 4518863020377612713L;

	public RtpException(String message) {
		super(message);
	}

	public RtpException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
