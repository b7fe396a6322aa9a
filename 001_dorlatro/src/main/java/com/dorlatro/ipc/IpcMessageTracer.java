package com.dorlatro.ipc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostic tracer of the IPC messages flowing through a channel.
 * When tracing is on, every message sent, queued for later, resent or received is logged.
 *
 */
public class IpcMessageTracer {

	private static Logger logger = LoggerFactory.getLogger(IpcMessageTracer.class);

	private volatile boolean ipcTrace;

	/**
	 * Constructor
	 * @param ipcTrace	<code>true</code> to start with tracing on
	 */
	public IpcMessageTracer(boolean ipcTrace) {
		this.ipcTrace = ipcTrace;
	}

	/**
	 * Turn tracing on or off.
	 * @param ipcTrace	<code>true</code> to trace
	 */
	public void setIpcTrace(boolean ipcTrace) {
		this.ipcTrace = ipcTrace;
	}

	private void trace(String what, IpcMessage msg, String msgRoutingTag) {
		if (ipcTrace) {
			logger.info(what + (msgRoutingTag == null ? "" : " [" + msgRoutingTag + "]") + "\n" + msg);
		}
	}

	/**
	 * Trace a message received.
	 * @param msg	IPC message
	 */
	public void traceMessage(IpcMessage msg) {
		trace("IPC", msg, null);
	}

	/**
	 * Trace a message sent on a route.
	 * @param msg			IPC message
	 * @param msgRoutingTag	Message routing tag
	 */
	public void traceMessage(IpcMessage msg, String msgRoutingTag) {
		trace("IPC SEND", msg, msgRoutingTag);
	}

	/**
	 * Trace a message queued for a later attempt.
	 * @param msg			IPC message
	 * @param msgRoutingTag	Message routing tag
	 */
	public void traceQueuedMessage(IpcMessage msg, String msgRoutingTag) {
		trace("IPC QUEUE", msg, msgRoutingTag);
	}

	/**
	 * Trace a queued message being resent.
	 * @param msg			IPC message
	 * @param msgRoutingTag	Message routing tag
	 */
	public void traceResentMessage(IpcMessage msg, String msgRoutingTag) {
		trace("IPC RESEND", msg, msgRoutingTag);
	}
}
