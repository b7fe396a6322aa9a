/*
 * Stand-in for com.license4j.LicenseValidator (license4j is not served by any registry).
 * Only the members this project's licence code calls. It is a licence check that can't be had
 * here, so it refuses every licence: it never answers LICENSE_VALID and never activates.
 */
package com.license4j;

public final class LicenseValidator {

	private LicenseValidator() {
	}

	public static License validate(final String licenseString, final String publicKey, final String productId,
			final String productEdition, final String productVersion, final java.util.Date currentDate,
			final java.util.Date productReleaseDate) {
		return refuse(licenseString);
	}

	public static License validate(final String licenseString, final String publicKey, final String productId,
			final String productEdition, final String productVersion, final int reserved) {
		return refuse(licenseString);
	}

	public static License validateWithCustomHardwareID(final String licenseString, final String publicKey,
			final String productId, final String productEdition, final String productVersion,
			final String customHardwareId, final java.util.Date currentDate, final java.util.Date productReleaseDate) {
		return refuse(licenseString);
	}

	public static License autoActivate(final License license, final String activationUrl) {
		return new License(license == null ? "" : license.getLicenseString(), ValidationStatus.LICENSE_INVALID,
				ActivationStatus.ACTIVATION_FAILED);
	}

	private static License refuse(final String licenseString) {
		return new License(licenseString == null ? "" : licenseString, ValidationStatus.LICENSE_INVALID, null);
	}
}
