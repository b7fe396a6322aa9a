package com.dorlatro.ipc;

/**
 * Exception raised when an IPC broker connection cannot be created or used.
 *
 */
public class IpcException extends Exception {

	private static final long serialVersionUID = 1L;

	public IpcException(String message) {
		super(message);
	}

	public IpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
