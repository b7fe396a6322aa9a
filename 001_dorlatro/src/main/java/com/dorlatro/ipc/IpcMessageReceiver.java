package com.dorlatro.ipc;

import java.util.List;

/**
 * Receives IPC messages from a topic of an IPC broker.
 *
 */
public interface IpcMessageReceiver {

	/**
	 * @return Topic the receiver picks up messages from.
	 */
	String getTopic();

	/**
	 * Connect to the broker and subscribe to the topic.
	 * @throws IpcException Thrown if the connection cannot be made.
	 */
	void open() throws IpcException;

	/**
	 * Unsubscribe and release the broker connection.
	 */
	void close();

	/**
	 * Collect the messages available on the topic.
	 * @param timeout	Milliseconds to wait for messages when none are available
	 * @return			Zero or more IPC messages, in the order they were sent
	 */
	List<IpcMessage> poll(long timeout);
}
