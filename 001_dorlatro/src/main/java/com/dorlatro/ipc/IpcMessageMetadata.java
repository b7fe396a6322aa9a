package com.dorlatro.ipc;

/**
 * Delivery details of an IPC message accepted by a broker: the topic, the partition and
 * the offset of the message within that partition.
 *
 */
public class IpcMessageMetadata {

	private String topic;
	private int partition;
	private long offset;

	/**
	 * Constructor
	 * @param topic		Topic the message was delivered to
	 * @param partition	Partition of the topic the message was delivered to
	 * @param offset	Offset of the message in the partition
	 */
	public IpcMessageMetadata(String topic, int partition, long offset) {
		this.topic = topic;
		this.partition = partition;
		this.offset = offset;
	}

	public String getTopic() {
		return topic;
	}

	public long getOffset() {
		return offset;
	}

	@Override
	public String toString() {
		return topic + "-" + partition + "@" + offset;
	}
}
