package com.dorlatro.ipc;

import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task polling an IPC message receiver and passing every message received to a listener.
 * It is scheduled with an {@link IpcMessageReceiverTimer}.
 *
 */
public class IpcMessageDispatcher implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(IpcMessageDispatcher.class);

	private IpcMessageReceiver ipcMsgReceiver;
	private IpcMessageListener ipcMsgListener;
	private long pollTimeout;

	/**
	 * Constructor
	 * @param ipcMsgReceiver	Opened receiver to poll
	 * @param ipcMsgListener	Listener handed every message received
	 * @param pollTimeout		Milliseconds each poll waits for messages
	 */
	public IpcMessageDispatcher(IpcMessageReceiver ipcMsgReceiver, IpcMessageListener ipcMsgListener, long pollTimeout) {
		if (ipcMsgReceiver == null) {
			throw new IllegalArgumentException("No IPC message receiver");
		}
		if (ipcMsgListener == null) {
			throw new IllegalArgumentException("No IPC message listener");
		}
		this.ipcMsgReceiver = ipcMsgReceiver;
		this.ipcMsgListener = ipcMsgListener;
		this.pollTimeout = pollTimeout;
	}

	@Override
	public void run() {
		// a timer task must not throw, or the timer stops scheduling it
		try {
			List<IpcMessage> ipcMsgList = ipcMsgReceiver.poll(pollTimeout);
			for (IpcMessage ipcMsg : ipcMsgList) {
				ipcMsgListener.onIpcMessage(ipcMsg);
			}
		} catch (RuntimeException e) {
			LogUtility.error(logger, ipcMsgReceiver.getTopic(), "Cannot dispatch IPC messages", e);
		}
	}
}
