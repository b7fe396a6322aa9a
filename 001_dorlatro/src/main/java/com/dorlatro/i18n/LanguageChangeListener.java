package com.dorlatro.i18n;

/**
 * Notified by {@link LanguageBundle#setLanguage(java.util.Locale)} once the bundles of the new language are loaded.
 */
public interface LanguageChangeListener {

	/**
	 * The current language has changed: texts should be fetched again.
	 */
	void languageChanged();

}
