package com.dorlatro.ipc.broker.embedded;

import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageMetadata;
import com.dorlatro.ipc.IpcMessageSender;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Sender of the in-process (embedded) IPC broker.
 * A message is handed to the topic's open receivers when it is sent; the topic is one ordered
 * stream, so routes need no set-up and the returned future is already complete.
 *
 * @see EmbeddedIpcMessageReceiver
 */
public class EmbeddedIpcMessageSender implements IpcMessageSender {

	private String topic;
	private volatile boolean open;

	/**
	 * Constructor
	 * @param topic	Topic the sender sends messages to
	 */
	public EmbeddedIpcMessageSender(String topic) {
		this.topic = topic;
		this.open = false;
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public void open() {
		open = true;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public void flush() {
		// messages are delivered as they are sent
	}

	@Override
	public void openRoute(String msgRoutingTag) {
		// one ordered stream per topic: routes need no set-up
	}

	@Override
	public void closeRoute(String msgRoutingTag) {
		// one ordered stream per topic: routes need no tear-down
	}

	@Override
	public Future<IpcMessageMetadata> route(IpcMessage msg, String msgSourceTag, String msgRoutingTag) {
		if (!open) {
			throw new IllegalStateException("IPC sender closed");
		}
		return CompletableFuture.completedFuture(EmbeddedIpcMessageReceiver.publish(topic, msg));
	}

	@Override
	public Future<IpcMessageMetadata> route(IpcMessage msg, String msgRoutingTag) {
		return route(msg, null, msgRoutingTag);
	}

	@Override
	public Future<IpcMessageMetadata> send(IpcMessage msg) {
		return route(msg, null, null);
	}

	@Override
	public Future<IpcMessageMetadata> send(IpcMessage msg, String msgSourceTag) {
		return route(msg, msgSourceTag, null);
	}
}
