package com.talnetix.base.exception;

/**
 * Monitoring of a channel is not allowed.
 */
public class MonitoringDisabledException extends Exception {
	private static final long serialVersionUID = -6405114385947003382L;

	public MonitoringDisabledException(String message) {
		super(message);
	}
}
