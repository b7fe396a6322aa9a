package com.dorlatro.i18n;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class resolving I18n definitions based on the set current locale,
 * and managing setting of the current locale.
 * Translations are looked up from the definitions from a language bundle properties file set up for
 * each language we support.
 * Different versions of the I18n content are looked up by using the default locale setting.
 * I18n content can be additionally parametrised using "%s" substitution markers.
 *
 */
public class LanguageBundle {

	private static Logger logger = LoggerFactory.getLogger(LanguageBundle.class);
	
	/**
	 * Both bundles are resolved against the JVM default locale. The main bundle is searched before
	 * the core one in getText.
	 */
	private final static String CORE_PROPERTY_FILE = "languageBundle_core";
	private final static String PROPERTY_FILE = "languageBundle";
	
	private static LanguageBundle instance = null;
	
	private ArrayList<LanguageChangeListener> listeners = new ArrayList<LanguageChangeListener>();

    public final static Locale DEFAULT_LOCALE = new Locale("en", "AU");
	
	private ResourceBundle resourceBundleCore;
	private ResourceBundle resourceBundle;
	
	private void initBundles() {
		// ResourceBundle.getBundle throws MissingResourceException if a bundle cannot be found, so
		// the first getInstance call fails then.
		resourceBundleCore = ResourceBundle.getBundle(CORE_PROPERTY_FILE);
		logger.info("Core bundle locale: " + resourceBundleCore.getLocale().getDisplayLanguage(DEFAULT_LOCALE) + " - " + resourceBundleCore.getLocale().getDisplayCountry(DEFAULT_LOCALE));
		resourceBundle = ResourceBundle.getBundle(PROPERTY_FILE);
		logger.info("Main bundle locale: " + resourceBundle.getLocale().getDisplayLanguage(DEFAULT_LOCALE) + " - " + resourceBundle.getLocale().getDisplayCountry(DEFAULT_LOCALE));
	}
	
	private LanguageBundle() {
		initBundles();
	}
	
	/*
	 * Get the current instance of the singleton
	 */
	public static LanguageBundle getInstance() {
	    if (instance == null) {
			instance = new LanguageBundle();
	    }
	    return instance;
	}
	
	/**
	 * Get the locale currently in use
	 */
	public Locale getLocale() {
		// The current language is the JVM-wide default locale, shared with everything else in the
		// process.
		return Locale.getDefault();
	}

	/**
	 * Set the language to operate with.
	 * Providing null as an arugument means to revert to the default language.
	 * 
	 * @param locale	Locale we currently use - must be one of the supplied locales.
	 */
 	public void setLanguage(Locale locale) {
 		// The default locale must change before initBundles, because the bundles are resolved
 		// against it.
 		if (locale == null)
 			Locale.setDefault(DEFAULT_LOCALE);
 		else
 			Locale.setDefault(locale);
 		// re-load the property bundles for the new locale
 		initBundles();
	    // notify all interested parties
	    for (int i=0;i<listeners.size();i++) {
	    	LanguageChangeListener listener = listeners.get(i);
	        listener.languageChanged();
	    }
	}


 	/**
 	 * Add a listener to be notified of changes to the language being used.
 	 * Multiple listeners can be added.
 	 * 
 	 * @param lcl	Listener notified about changes to the language
 	 */
	public void addLanguageChangeListener(LanguageChangeListener lcl) {
		listeners.add(lcl);
	}

	/**
	 * Remove a previously registered language change listener.
	 */
	public void removeLanguageChangeListener(LanguageChangeListener lcl) {
		// Only the first matching registration is removed; a listener added twice stays registered
		// once.
		listeners.remove(lcl);
	}
	
	/**
	 * Get a translated text entry based on a key {@link String}.
	 * 
	 * @param textKey		Key being used for locating the definition of the text to translate
	 * @return				Translated text
	 */
	public String getText(String textKey) {
		String text = null;
		// A key defined in both bundles gets the main bundle's text.
		try {
			// try to see if we have it in the main translation strings first
		    text = resourceBundle.getString(textKey);
		} catch (MissingResourceException e) {
			// if missing, try to look it up from the core translation keys
			try {
				text = resourceBundleCore.getString(textKey);
			}
			catch (MissingResourceException ec) {
				// log the missing keys
				StringBuffer sb = new StringBuffer();
				sb.append("Missing definition in language bundle files: ");
				sb.append(textKey);
				sb.append(" (");
				sb.append(Locale.getDefault().getDisplayLanguage());
				sb.append(")");
				// A missing key never throws: it is logged and the key itself is returned as the
				// displayed text.
				logger.error(sb.toString(), ec);
				// and then return the key itself
				return textKey;
			}
		}
		return text;
	}

	/**
	 * Get a parametrised translated text entry based on a key {@link String}.
	 * The text can be parametrised using an arbitrary number of parameters to resolve
	 * wildcard substitutions in the translated text.
	 * Each parameter replaces the first remaining "%s" marker in the translated text.
	 * 
	 * @param textKey		Key being used for locating the definition of the text to translate
	 * @param params		Values for the text substitution for the wildcards resolved in order of appearance
	 * @return				Translated text
	 */
	public String getText(String textKey, final String... params) {
		// get the raw text first
		String text = getText(textKey);
		/* This is separated out, because of the re-initialisation of text in the following logic */
		if (params == null)
			return text;
		// Each param fills the first remaining %s in order. Extra params change nothing and
		// unmatched markers stay; "%s of %s" with 3 and 5 gives "3 of 5".
		for (String param : params) {
			// treat null as an empty string
			if (param == null)
				param = "";
			// escape the following: \, $ and "
			StringBuffer sb = new StringBuffer();
			StringCharacterIterator i = new StringCharacterIterator(param);
			char c = i.current();
			while (c != CharacterIterator.DONE)
			{
				// replaceFirst reads backslash and $ in the replacement as special, so they are
				// escaped to stay literal. An escaped quote comes out as a plain quote.
				if (c == '\\' || c == '$' || c == '"')
			    	sb.append('\\');
				sb.append(c);
				c = i.next();
			}
			// do the replace as first occurrence and protect the substitution as well
			text = text.replaceFirst("%s", sb.toString());
		}
		return text;
	}
}
