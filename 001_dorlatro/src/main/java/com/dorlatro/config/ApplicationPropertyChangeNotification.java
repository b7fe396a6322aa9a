package com.dorlatro.config;

import javax.management.Notification;

/**
 * Sent by {@link ApplicationConfiguration} when a single-instance property is set.
 */
public class ApplicationPropertyChangeNotification
	extends Notification
{
	private static final long serialVersionUID = 4473629580846236165L;

	public static final String TYPE = "com.dorlatro.config.property.change";

	private final String key;
	private final String oldValue;
	private final String newValue;

	public ApplicationPropertyChangeNotification(Object source, long sequenceNumber, long timeStamp,
			String key, String oldValue, String newValue)
	{
		super(TYPE, source, sequenceNumber, timeStamp, "Property " + key + " changed");
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	// The key of the changed property
	public String getKey()
	{
		return key;
	}

	// The value before the change, or null
	public String getOldValue()
	{
		return oldValue;
	}

	// The value after the change
	public String getNewValue()
	{
		return newValue;
	}
}
