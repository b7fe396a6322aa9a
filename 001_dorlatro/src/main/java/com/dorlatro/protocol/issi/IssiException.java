/*
 * Checked exception whose toString appends the cause, if any, on a new tab-indented line after
 * "caused by:".
 */
package com.dorlatro.protocol.issi;

public class IssiException extends Exception {
	private static final long serialVersionUID = -7987660827105729865L;

	public IssiException(String message) {
		super(message);
	}

	public IssiException(String message, Throwable cause) {
		super(message, cause);
	}

	public IssiException(Throwable cause) {
		super(cause);
	}

	@Override
	public String toString() {
		String s = super.toString();
		Throwable cause = this.getCause();
		// With no cause, this is the plain Throwable form of class name and message.
		return (cause == null) ? s : s + " caused by:\n\t" + cause;
	}

}
