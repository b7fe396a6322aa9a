package com.dorlatro.protocol.vrp;

public class VrpException extends Exception {
	private static final long serialVersionUID = -2419658745630012893L;

	public VrpException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
