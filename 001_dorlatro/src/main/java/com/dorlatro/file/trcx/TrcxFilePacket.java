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

	public byte[] getData() {
		return data;
	}
}
