package com.dorlatro.config;

import java.util.Properties;

/**
 * Application properties with empty defaults and a merge step driven by the "version" value.
 */
public class ApplicationProperties
	extends PersistentProperties
{
	private static final long serialVersionUID = -1157383452007952982L;

	// Default file name
	private static final String FILE_NAME = "etc/app.properties";

	public static final String VERSION = "version";
	public static final String ACTIVATION_KEY = "activation.key";

	// Initialize defaults if custom initialization is needed
	@Override
	protected void initDefaults()
	{
		setProperty(ApplicationProperties.ACTIVATION_KEY, "");
		setProperty(ApplicationProperties.VERSION, "");
	}

	// True if the given property list carries a newer version
	// than this property list
	protected boolean isMergeNeeded(Properties mp)
	{
		String v = getProperty(ApplicationProperties.VERSION);
		if ( v == null )
			return false;

		String mv = mp.getProperty(ApplicationProperties.VERSION);
		if ( mv == null )
			return false;

		ApplicationVersion av = new ApplicationVersion(v);
		ApplicationVersion amv = new ApplicationVersion(mv);
		if ( amv.compareTo(av) > 0 )
			return true;

		return false;
	}
	protected boolean mergeProperty(String key, Properties mp)
	{
		String mv = mp.getProperty(key);
		if ( mv != null )
		{
			// Merge
			setProperty(key, mv);
			return true;
		}

		return false;
	}
	// Merge given property list into this property list
	// if needed based on the current version.
	// Return true if merge took place
	@Override
	protected boolean mergeWith(Properties mp)
	{
		boolean r = false;

		if ( !isMergeNeeded(mp) )
			return r;

		// Only the version key is copied, so the result is true exactly when the given list holds
		// a version.
		r = mergeProperty(ApplicationProperties.VERSION, mp);

		return r;
	}

	public ApplicationProperties()
	{
		this(FILE_NAME);
	}

	public ApplicationProperties(
			String fileName)
	{
		super(fileName);
	}
}
