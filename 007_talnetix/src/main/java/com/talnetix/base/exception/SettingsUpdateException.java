package com.talnetix.base.exception;

/**
 * A setting of the recorder or its system could not be applied.
 */
public class SettingsUpdateException extends Exception {
	private static final long serialVersionUID = 4125706829386711850L;

	public SettingsUpdateException(String message) {
		super(message);
	}

	public SettingsUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
