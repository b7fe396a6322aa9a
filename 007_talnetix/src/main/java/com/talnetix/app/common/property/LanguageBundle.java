package com.talnetix.app.common.property;

/**
 * The Talnetix applications' access to the core library's language bundle
 * ({@link com.dorlatro.i18n.LanguageBundle}): one bundle for the whole program.
 * The applications' texts are in languageBundle.properties, the core's in
 * languageBundle_core.properties.
 */
public final class LanguageBundle {

	private LanguageBundle() {
	}

	public static com.dorlatro.i18n.LanguageBundle getInstance() {
		return com.dorlatro.i18n.LanguageBundle.getInstance();
	}
}
