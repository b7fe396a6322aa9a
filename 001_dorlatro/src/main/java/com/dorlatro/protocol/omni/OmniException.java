package com.dorlatro.protocol.omni;

public class OmniException extends Exception {
	private static final long serialVersionUID = 3150237761532961091L;

	public OmniException(String message) {
		super(message);
	}

	public OmniException(String message, Throwable cause) {
		super(message, cause);
	}

	public OmniException(Throwable cause) {
		super(cause);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
