package com.dorlatro.i18n;

/**
 * Internationalisation formatter of strings having a particular agreed upon prefix.
 * The member method verifies if the input string starts with the prefix set up at object instantiation
 * and if it does, the whole string is used as a translation key and translation is performed as per request.
 * If not, then the string is returned verbatim.
 * 
 *
 */
public class PrefixI18NFormat implements I18NFormat<String> {

	private String prefix;
	
	/**
	 * Constructor.
	 * Supply the translation key prefix upon object instantiation to be used
	 * when verifying strings to be translated.
	 * 
	 * @param prefix		Prefix to be used on the strings allowed for translation
	 */
	public PrefixI18NFormat(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Translate text into what is currently set as the language.
	 * The translation is performed if and only if the supplied string is not null
	 * and it starts with the non-empty prefix set up at object instantiation.
	 * The whole string is then used as a translation key and looked up in the resource
	 * bundles containing the translations.
	 */
	@Override
	public String format(String t) {
		// if the string and prefix is not empty and the string starts with the prefix
		if (t != null && prefix != null && !prefix.isEmpty() && t.startsWith(prefix)) {
			// return the translated text
			return LanguageBundle.getInstance().getText(t);
		}
		// if no translation is possible for whatever reason, return the string as is
		return t;
	}
}
