package com.talnetix.app.common.property;

import java.util.regex.Pattern;

/**
 * Texts of the Talnetix applications in the current language, looked up by key
 * in the language bundle (languageBundle.properties).
 */
public class Messages {

	private static final Pattern CD = Pattern.compile("\\bCD\\b");

	private static volatile boolean replaceCD = false;

	private Messages() {
	}

	/**
	 * Returns the text for a key; the key itself when the bundles lack it.
	 */
	public static String getString(String key) {
		String text = LanguageBundle.getInstance().getText(key);
		return replaceCD ? CD.matcher(text).replaceAll("DVD") : text;
	}

	/**
	 * Returns the text for a key as a title: in capitals.
	 */
	public static String getTitleString(String key) {
		return getString(key).toUpperCase(LanguageBundle.getInstance().getLocale());
	}

	/**
	 * Sets whether texts name a DVD where the bundle says CD (the recorder has a DVD drive).
	 */
	public static void setReplaceCD(boolean replace) {
		replaceCD = replace;
	}
}
