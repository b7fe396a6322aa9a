package com.dorlatro.license;

import com.dorlatro.license.l4j.ProductLicense;

/**
 * Checks an L4J product licence.
 */
public class ProductLicenseValidatorStrategy implements LicenseValidatorStrategy {

	private ProductLicense license;

	public ProductLicenseValidatorStrategy(ProductLicense license) {
		this.license = license;
	}

	@Override
	public boolean isValid() {
		return license != null && license.isValid() && !license.isExpired();
	}

	@Override
	public License getLicense() {
		return license;
	}
}
