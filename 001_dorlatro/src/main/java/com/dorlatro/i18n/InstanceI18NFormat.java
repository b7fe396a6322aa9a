package com.dorlatro.i18n;

/**
 * I18N formatter of a class instances, the translation will be performed based on an unique instance
 * id string and optionally a set of parameters.
 * Named instance formatters are more cumbersome to use than enums or class name formatters,
 * but they allow for easy translation of domain objects that have (a) unique id(s).
 * 
 *
 * @param <T>	Type of objects this I18N formatter deals with
 */
public class InstanceI18NFormat<T> implements I18NFormat<T> {

	/**
	 * Method to be redefined by sub-classes to yield an unique instance id for an object of type T.
	 * If there's an id to be included into a compound translation key, this method should return it
	 * 
	 * @param t		{@link T} object holding text to be translated
	 * @return		Name of the instance to be translated
	 */
	protected String getInstanceId(T t) {
		// Default null adds no suffix, so the key is the bare class name.
		return null;
	}

	/**
	 * Method to be redefined by sub-classes to yield an optional list of parameters for the object
	 * to be translated.
	 * If there are any parameters that need to be substituted into the translated text,
	 * this method should return them as a list of strings.
	 * 
	 * @param t		{@link T} object holding text to be translated
	 * @return		Parameters to be substituted into the translated text
	 */
	protected String[] getInstanceParams(T t) {
		// Default null means no substitution, and getText returns the raw text.
		return null;
	}
	
	/**
	 * Translate text based on an instance key into what is currently set as the language.
	 * The translation is performed based on the fully qualified class name of the supplied object and
	 * extra bits of information that depends on a particular sub-class of InstanceI18nFormat
	 * are used to construct a compound translation key and translation parameters.
	 */
	@Override
	public String format(T t) {
		String instanceId = getInstanceId(t);
		Class<?> clazz = t.getClass();
		String fqName = clazz.getName();
		// Null and empty ids both leave the key as the bare class name; id "7" on com.x.Order
		// gives com.x.Order.7.
		if (instanceId != null && instanceId.length() > 0)
			fqName = fqName + "." + instanceId;
		return LanguageBundle.getInstance().getText(fqName,getInstanceParams(t));
	}
}
