package com.dorlatro.license.tral;

/**
 * Two digit check number of a licence number (ISO 7064 MOD 97-10, as in IBANs).
 * <p>
 * Any single changed digit, and nearly every swap of two digits, gives another check number.
 */
public class SimpleChecksum {

	/**
	 * @param number the decimal digits to check.
	 * @return the two check digits of the number.
	 * @throws IllegalArgumentException if the number holds anything but decimal digits.
	 */
	public String get(String number) {
		int remainder = 0;
		for (int idx = 0; idx < number.length(); idx++) {
			int digit = Character.digit(number.charAt(idx), 10);
			if (digit < 0) {
				throw new IllegalArgumentException("Not a decimal number: " + number);
			}
			remainder = (remainder * 10 + digit) % 97;
		}
		int check = 98 - ((remainder * 100) % 97);
		return String.format("%02d", check);
	}
}
