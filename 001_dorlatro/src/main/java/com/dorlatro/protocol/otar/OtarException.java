/*
 * Checked exception for failures in OTAR key wrapping, MAC and cipher operations, optionally
 * carrying an underlying cause.
 */
package com.dorlatro.protocol.otar;

public class OtarException extends Exception {
	private static final long serialVersionUID = 2089997065222466903L;

	public OtarException(String message) {
		super(message);
	}
	
	public OtarException(String message, Throwable cause) {
		super(message, cause);
	}

	public OtarException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * The cause goes on a new tab-indented line so that both messages show. With no cause, the
	 * text is the plain Exception text.
	 */
	@Override
    public String toString() {
		String s = super.toString();
        Throwable c = getCause();
        return c == null ? s : s + " caused by:\n" + "\t" + c;
    }
}
