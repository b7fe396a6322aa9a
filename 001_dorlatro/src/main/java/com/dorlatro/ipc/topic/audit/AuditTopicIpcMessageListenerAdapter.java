package com.dorlatro.ipc.topic.audit;

import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener of the audit topic: passes the audit messages received to {@link #processIpcMessage(AuditIpcMessage)}
 * and logs and skips any other message found on the topic.
 *
 */
public abstract class AuditTopicIpcMessageListenerAdapter implements IpcMessageListener {

	private static Logger logger = LoggerFactory.getLogger(AuditTopicIpcMessageListenerAdapter.class);

	/**
	 * Handle one audit message received from the audit topic.
	 * @param ipcMsg	Audit IPC message
	 */
	public abstract void processIpcMessage(AuditIpcMessage ipcMsg);

	@Override
	public void onIpcMessage(IpcMessage ipcMsg) {
		if (ipcMsg instanceof AuditIpcMessage) {
			processIpcMessage((AuditIpcMessage) ipcMsg);
		} else {
			logger.warn("Skipping a non-audit message on the audit topic:\n" + ipcMsg);
		}
	}
}
