package com.dorlatro.license;

/**
 * The kinds of licence key the {@link LicenseValidator} knows.
 */
public enum LicenseType {
	UNKNOWN,
	TRAL,
	L4J
}
