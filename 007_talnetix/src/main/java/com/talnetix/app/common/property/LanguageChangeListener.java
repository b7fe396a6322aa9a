package com.talnetix.app.common.property;

/**
 * A part of the Talnetix UI that rebuilds its texts when the language changes.
 * It registers with {@link LanguageBundle#getInstance()}, the core library's
 * bundle, which calls {@link #languageChanged()}.
 */
public interface LanguageChangeListener extends com.dorlatro.i18n.LanguageChangeListener {

	/**
	 * The language has changed: rebuild the texts.
	 */
	void actionLanguageChanged();

	@Override
	default void languageChanged() {
		actionLanguageChanged();
	}
}
