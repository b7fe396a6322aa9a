package com.dorlatro.license.tral;

/**
 * Encrypts the decimal licence number of an {@link ActivationLicense} into its key, and back.
 * <p>
 * The key is a salt digit followed by the licence number's digits, each shifted by the salt and a
 * fixed per-position key; so a 27 digit number gives a 28 digit key.  A changed key digit changes
 * exactly one digit of the number, which its checksum then refuses.
 */
public class LicenseNumberEncrypter {

	private static final int[] KEY = { 7, 3, 9, 1, 4, 8, 2, 6, 5, 0, 3, 7, 1, 9, 8, 4, 2, 6, 0, 5, 9, 3, 7, 1, 8, 2, 4 };

	private static int digit(char c) {
		int d = Character.digit(c, 10);
		if (d < 0) {
			throw new IllegalArgumentException("Not a decimal digit: " + c);
		}
		return d;
	}

	/**
	 * @param number the decimal licence number.
	 * @return the key: a salt digit and the shifted digits of the number.
	 */
	public String encryptNumber(String number) {
		int salt = 0;
		for (int idx = 0; idx < number.length(); idx++) {
			salt += digit(number.charAt(idx));
		}
		salt %= 10;
		StringBuilder sb = new StringBuilder(number.length() + 1);
		sb.append(salt);
		for (int idx = 0; idx < number.length(); idx++) {
			sb.append((digit(number.charAt(idx)) + salt + KEY[idx % KEY.length]) % 10);
		}
		return sb.toString();
	}

	/**
	 * @param key a key made by {@link #encryptNumber(String)}.
	 * @return the licence number, or an empty string if the key is not a decimal key.
	 */
	public String decryptNumber(String key) {
		if (key == null || key.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(key.length() - 1);
		try {
			int salt = digit(key.charAt(0));
			for (int idx = 1; idx < key.length(); idx++) {
				sb.append((digit(key.charAt(idx)) - salt - KEY[(idx - 1) % KEY.length] + 20) % 10);
			}
		} catch (IllegalArgumentException e) {
			return "";
		}
		return sb.toString();
	}
}
