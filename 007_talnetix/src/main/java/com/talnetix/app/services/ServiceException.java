package com.talnetix.app.services;

/**
 * A recorder service cannot do what was asked of it.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = -2203364584722651037L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
