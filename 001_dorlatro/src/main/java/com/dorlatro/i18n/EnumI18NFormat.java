package com.dorlatro.i18n;

/**
 * Internationalisation formatter of Java {@link Enum}s, the translated value will be looked up in the resource
 * bundle by its {@link Class} name and its {@link Enum} member name.
 * 
 *
 * @param <T>	Type of objects this I18N formatter deals with
 */
public class EnumI18NFormat<T extends Enum<T>> implements I18NFormat<T> {

	/**
	 * Translate enum into what is currently set as the language.
	 * The translation is performed based on the fully qualified name of the class this enum
	 * is a member of and the name of the enum itself.
	 */
	@Override
	public String format(T t) {
		// getDeclaringClass rather than getClass, so a constant with its own body still maps to
		// the enum's key, e.g. com.x.Color.RED.
		Class<?> clazz = t.getDeclaringClass();
		String fqName = clazz.getName() + "." + t.name();
		return LanguageBundle.getInstance().getText(fqName);
	}
}
