package com.dorlatro.i18n;

/**
 * Internationalisation formatter of Java class names, the translated name will be looked up in the resource
 * bundle by its fully qualified class name.
 * 
 *
 * @param <T>	Type of objects this I18N formatter deals with
 */
public class ClassNameI18NFormat<T> implements I18NFormat<T> {

	/**
	 * Translate class name into what is currently set as the language.
	 * The translation is performed based on the fully qualified class name of the supplied object.
	 */
	@Override
	public String format(T t) {
		Class<?> clazz = t.getClass();
		// The key is the runtime class's name, so a subclass instance is looked up under its own
		// name, not the declared type's.
		String fqName = clazz.getName();
		return LanguageBundle.getInstance().getText(fqName);
	}
}
