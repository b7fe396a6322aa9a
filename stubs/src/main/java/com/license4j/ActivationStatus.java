/*
 * Stand-in for com.license4j.ActivationStatus (license4j is not served by any registry).
 * Only the members this project's licence code calls.
 */
package com.license4j;

public enum ActivationStatus {
	ACTIVATION_COMPLETED,
	ACTIVATION_FAILED
}
