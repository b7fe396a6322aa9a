package com.dorlatro.i18n;

/**
 * Interface definition for internationalisation formatters for objects of some type T.
 * An {@link I18NFormat} must be able to translate objects of type T into text that is suitable
 * to be presented to the user in their desired language.
 * 
 *
 * @param <T>	Type of objects this I18N formatter deals with
 */
public interface I18NFormat<T> {

	/**
	 * Translate text contained in an object instance into what is currently set as the language.
	 * 
	 * @param t		{@link T} object holding text to be translated
	 * @return		Translated text
	 */
	public String format(T t);
}
