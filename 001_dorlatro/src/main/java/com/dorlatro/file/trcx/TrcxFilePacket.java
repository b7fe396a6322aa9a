package com.dorlatro.file.trcx;

/**
 * One packet of a stream in a TRCX capture file.
 */
public class TrcxFilePacket {

	private final int streamId;
	private final long timestamp;
	private final byte[] data;

	public TrcxFilePacket(int streamId, long timestamp, byte[] data) {
		this.streamId = streamId;
		this.timestamp = timestamp;
		this.data = data;
	}

	public int getStreamId() {
		return streamId;
	}

	/**
	 * @return the packet time, ms since the epoch.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getData() {
		return data;
	}
}
