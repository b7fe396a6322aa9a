package com.dorlatro.ipc.topic.audit;

import com.dorlatro.ipc.ItemIpcMessage;

/**
 * Specific implementation of an Ipc message carrying an audit event.
 * <p>
 * The payload is the XML form of the audit event.
 *
 */
public class AuditIpcMessage extends ItemIpcMessage {

	/**
	 * The source (service) of the audit event.
	 */
	public String sourceId = "";

	public AuditIpcMessage() {
		super("AUDIT");
	}

	@Override
	protected String getItemId() {
		return sourceId;
	}

	@Override
	protected void setItemId(String itemId) {
		sourceId = itemId;
	}
}
