/*
 * Stand-in for com.license4j.License (license4j is not served by any registry).
 * Only the members this project's licence code calls. A stand-in licence is never valid.
 */
package com.license4j;

public class License {

	private final String licenseString;
	private final ValidationStatus validationStatus;
	private final ActivationStatus activationStatus;

	License(final String licenseString, final ValidationStatus validationStatus, final ActivationStatus activationStatus) {
		this.licenseString = licenseString;
		this.validationStatus = validationStatus;
		this.activationStatus = activationStatus;
	}

	public String getLicenseString() {
		return licenseString;
	}

	public LicenseText getLicenseText() {
		return new LicenseText();
	}

	public ValidationStatus getValidationStatus() {
		return validationStatus;
	}

	public ActivationStatus getActivationStatus() {
		return activationStatus;
	}
}
