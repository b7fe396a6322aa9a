package com.dorlatro.license;

/**
 * The strategy used when no licence key is given or its type is not known: nothing is valid.
 */
public class NullLicenseValidatorStrategy implements LicenseValidatorStrategy {

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public License getLicense() {
		return null;
	}
}
