package com.dorlatro.license;

/**
 * A way of checking one kind of licence, chosen by the {@link LicenseValidator}.
 */
public interface LicenseValidatorStrategy {

	/**
	 * @return true if the licence checked by this strategy is valid.
	 */
	public boolean isValid();

	/**
	 * @return the licence checked by this strategy, or null if there is none.
	 */
	public License getLicense();
}
