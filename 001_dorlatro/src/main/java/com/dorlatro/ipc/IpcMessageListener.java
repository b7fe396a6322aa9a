package com.dorlatro.ipc;

/**
 * Receives the IPC messages an {@link IpcMessageDispatcher} picks up from a topic.
 *
 */
public interface IpcMessageListener {

	/**
	 * Handle one IPC message received from the topic.
	 * @param ipcMsg	IPC message
	 */
	void onIpcMessage(IpcMessage ipcMsg);
}
