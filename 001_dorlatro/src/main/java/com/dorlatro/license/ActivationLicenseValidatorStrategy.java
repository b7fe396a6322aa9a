package com.dorlatro.license;

import com.dorlatro.license.tral.ActivationLicense;

/**
 * Checks a TRAL activation key.
 */
public class ActivationLicenseValidatorStrategy implements LicenseValidatorStrategy {

	private ActivationLicense license;

	public ActivationLicenseValidatorStrategy(ActivationLicense license) {
		this.license = license;
	}

	@Override
	public boolean isValid() {
		return license != null && license.isValid();
	}

	@Override
	public License getLicense() {
		return license;
	}
}
