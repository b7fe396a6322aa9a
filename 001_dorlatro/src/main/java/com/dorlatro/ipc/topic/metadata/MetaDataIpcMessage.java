package com.dorlatro.ipc.topic.metadata;

import com.dorlatro.ipc.ItemIpcMessage;

/**
 * Specific implementation of an Ipc message carrying session metadata.
 * <p>
 * The payload is the XML form of the session metadata.
 *
 */
public class MetaDataIpcMessage extends ItemIpcMessage {

	/**
	 * The session the metadata belongs to.
	 */
	public String sessionId = "";

	public MetaDataIpcMessage() {
		super("METADATA");
	}

	@Override
	protected String getItemId() {
		return sessionId;
	}

	@Override
	protected void setItemId(String itemId) {
		sessionId = itemId;
	}
}
