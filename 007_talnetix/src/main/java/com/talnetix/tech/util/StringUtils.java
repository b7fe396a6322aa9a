package com.talnetix.tech.util;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Formats the arguments into the format string (java.util.Formatter syntax).
	 */
	public static String printf(String format, Object... args) {
		return String.format(format, args);
	}
}
