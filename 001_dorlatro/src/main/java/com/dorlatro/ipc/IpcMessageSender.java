package com.dorlatro.ipc;

import java.util.concurrent.Future;

/**
 * Sends IPC messages to a topic of an IPC broker.
 * Messages sent on the same route (routing tag) are delivered in order.
 *
 */
public interface IpcMessageSender {

	/**
	 * @return Topic the sender sends messages to.
	 */
	String getTopic();

	/**
	 * Connect to the broker.
	 * @throws IpcException Thrown if the connection cannot be made.
	 */
	void open() throws IpcException;

	/**
	 * Release the broker connection.
	 */
	void close();

	/**
	 * Push out any messages still held by the sender.
	 */
	void flush();

	/**
	 * Open a route for the messages tagged with the routing tag.
	 * @param msgRoutingTag	Message routing tag
	 */
	void openRoute(String msgRoutingTag);

	/**
	 * Close the route of the messages tagged with the routing tag.
	 * @param msgRoutingTag	Message routing tag
	 */
	void closeRoute(String msgRoutingTag);

	/**
	 * Send a message on a route with the sender's source tag.
	 * @param msg			IPC message
	 * @param msgRoutingTag	Message routing tag, or null for none
	 * @return				Future delivery details
	 */
	Future<IpcMessageMetadata> route(IpcMessage msg, String msgRoutingTag);

	/**
	 * Send a message on a route with the given source tag.
	 * @param msg			IPC message
	 * @param msgSourceTag	Message source tag
	 * @param msgRoutingTag	Message routing tag, or null for none
	 * @return				Future delivery details
	 */
	Future<IpcMessageMetadata> route(IpcMessage msg, String msgSourceTag, String msgRoutingTag);

	/**
	 * Send a message with the sender's source tag on no route.
	 * @param msg	IPC message
	 * @return		Future delivery details
	 */
	Future<IpcMessageMetadata> send(IpcMessage msg);

	/**
	 * Send a message with the given source tag on no route.
	 * @param msg			IPC message
	 * @param msgSourceTag	Message source tag
	 * @return				Future delivery details
	 */
	Future<IpcMessageMetadata> send(IpcMessage msg, String msgSourceTag);
}
