package com.dorlatro.protocol.acom;

public class AcomException extends Exception {
	private static final long serialVersionUID = 5520781649381046207L;

	public AcomException(String message) {
		super(message);
	}

	public AcomException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
