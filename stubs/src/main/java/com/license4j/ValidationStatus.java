/*
 * Stand-in for com.license4j.ValidationStatus (license4j is not served by any registry).
 * Only the members this project's licence code calls.
 */
package com.license4j;

public enum ValidationStatus {
	LICENSE_VALID,
	LICENSE_INVALID,
	MISMATCH_HARDWARE_ID
}
