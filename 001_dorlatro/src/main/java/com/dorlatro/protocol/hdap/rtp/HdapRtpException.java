package com.dorlatro.protocol.hdap.rtp;

public class HdapRtpException extends Exception {
	private static final long serialVersionUID = 7739315012645521046L;

	public HdapRtpException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
