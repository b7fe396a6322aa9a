package com.dorlatro.protocol.ed137;

public class ED137Exception extends Exception {
	private static final long serialVersionUID = 1906113486025531710L;

	public ED137Exception(String message) {
		super(message);
	}

	public ED137Exception(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
