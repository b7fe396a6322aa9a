package com.dorlatro.ipc.topic.resource;

import com.dorlatro.ipc.ItemIpcMessage;

/**
 * Specific implementation of an Ipc message carrying the state of a resource (e.g. a recording channel).
 * <p>
 * The payload is the resource state, as its source renders it.
 *
 */
public class ResourceIpcMessage extends ItemIpcMessage {

	/**
	 * The resource the state belongs to.
	 */
	public String resourceId = "";

	public ResourceIpcMessage() {
		super("RESOURCE");
	}

	@Override
	protected String getItemId() {
		return resourceId;
	}

	@Override
	protected void setItemId(String itemId) {
		resourceId = itemId;
	}
}
