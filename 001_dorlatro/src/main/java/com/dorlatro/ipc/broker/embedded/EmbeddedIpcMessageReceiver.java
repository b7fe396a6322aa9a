package com.dorlatro.ipc.broker.embedded;

import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageMetadata;
import com.dorlatro.ipc.IpcMessageReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receiver of the in-process (embedded) IPC broker.
 * The broker keeps its topics by name within the JVM: every open receiver of a topic gets,
 * in order, each message sent to that topic after the receiver was opened.
 *
 * @see EmbeddedIpcMessageSender
 */
public class EmbeddedIpcMessageReceiver implements IpcMessageReceiver {

	// the embedded broker: open receivers and the next message offset of each topic
	private static final Map<String, List<EmbeddedIpcMessageReceiver>> topicReceivers =
			new HashMap<String, List<EmbeddedIpcMessageReceiver>>();
	private static final Map<String, Long> topicOffsets = new HashMap<String, Long>();

	private String topic;
	private LinkedBlockingQueue<IpcMessage> msgQueue;
	private boolean open;

	/**
	 * Publish a message to every open receiver of a topic.
	 *
	 * @param topic	Topic name
	 * @param msg	IPC message
	 * @return		Delivery details: the topic and the offset of the message in it
	 */
	static IpcMessageMetadata publish(String topic, IpcMessage msg) {
		synchronized (topicReceivers) {
			Long offset = topicOffsets.get(topic);
			long msgOffset = (offset == null) ? 0 : offset;
			topicOffsets.put(topic, msgOffset + 1);
			List<EmbeddedIpcMessageReceiver> receivers = topicReceivers.get(topic);
			if (receivers != null) {
				for (EmbeddedIpcMessageReceiver r : receivers) {
					r.msgQueue.offer(msg);
				}
			}
			return new IpcMessageMetadata(topic, 0, msgOffset);
		}
	}

	/**
	 * Constructor
	 * @param topic	Topic the receiver picks up messages from
	 */
	public EmbeddedIpcMessageReceiver(String topic) {
		this.topic = topic;
		this.msgQueue = new LinkedBlockingQueue<IpcMessage>();
		this.open = false;
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public void open() {
		synchronized (topicReceivers) {
			if (open) {
				return;
			}
			List<EmbeddedIpcMessageReceiver> receivers = topicReceivers.get(topic);
			if (receivers == null) {
				receivers = new ArrayList<EmbeddedIpcMessageReceiver>();
				topicReceivers.put(topic, receivers);
			}
			receivers.add(this);
			open = true;
		}
	}

	@Override
	public void close() {
		synchronized (topicReceivers) {
			if (!open) {
				return;
			}
			List<EmbeddedIpcMessageReceiver> receivers = topicReceivers.get(topic);
			receivers.remove(this);
			if (receivers.isEmpty()) {
				topicReceivers.remove(topic);
			}
			msgQueue.clear();
			open = false;
		}
	}

	@Override
	public List<IpcMessage> poll(long timeout) {
		List<IpcMessage> ipcMsgList = new ArrayList<IpcMessage>();
		synchronized (topicReceivers) {
			if (!open) {
				return ipcMsgList;
			}
		}
		try {
			// wait for the first message, then take all that are available
			IpcMessage msg = msgQueue.poll(timeout, TimeUnit.MILLISECONDS);
			if (msg != null) {
				ipcMsgList.add(msg);
				msgQueue.drainTo(ipcMsgList);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return ipcMsgList;
	}
}
