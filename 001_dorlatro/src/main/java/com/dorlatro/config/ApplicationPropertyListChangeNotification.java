package com.dorlatro.config;

import java.util.Vector;

import javax.management.Notification;

/**
 * Sent by {@link ApplicationConfiguration} when a multiple-instance property
 * (<i>keyBase</i>.0, <i>keyBase</i>.1, ...) is set.
 */
public class ApplicationPropertyListChangeNotification
	extends Notification
{
	private static final long serialVersionUID = -2409316153574329185L;

	public static final String TYPE = "com.dorlatro.config.property.list.change";

	private final String keyBase;
	private final Vector<String> oldValueList;
	private final Vector<String> newValueList;

	public ApplicationPropertyListChangeNotification(Object source, long sequenceNumber, long timeStamp,
			String keyBase, Vector<String> oldValueList, Vector<String> newValueList)
	{
		super(TYPE, source, sequenceNumber, timeStamp, "Property list " + keyBase + " changed");
		this.keyBase = keyBase;
		this.oldValueList = oldValueList;
		this.newValueList = newValueList;
	}

	// The key base of the changed property list
	public String getKeyBase()
	{
		return keyBase;
	}

	// The values before the change
	public Vector<String> getOldValueList()
	{
		return oldValueList;
	}

	// The values after the change
	public Vector<String> getNewValueList()
	{
		return newValueList;
	}
}
