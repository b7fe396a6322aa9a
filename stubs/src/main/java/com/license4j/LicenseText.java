/*
 * Stand-in for com.license4j.LicenseText (license4j is not served by any registry).
 * Only the members this project's licence code calls. The stand-in never holds a signed licence,
 * so every field is empty.
 */
package com.license4j;

import java.util.Date;

public class LicenseText {

	public String getLicenseHardwareID() {
		return null;
	}

	public String getUserFullName() {
		return null;
	}

	public String getUserRegisteredTo() {
		return null;
	}

	public String getUserCompany() {
		return null;
	}

	public String getUserEMail() {
		return null;
	}

	public Date getLicenseExpireDate() {
		return null;
	}

	public long getLicenseGenerationDateTime() {
		return 0L;
	}

	public long getActivationCompletedDateTime() {
		return 0L;
	}

	public String getCustomSignedFeature(final String name) {
		return null;
	}
}
