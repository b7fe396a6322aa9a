package com.dorlatro.stream.rtsp.nio;

import java.net.InetSocketAddress;

/**
 * Header of an interleaved packet received on an RTSP connection: its channel,
 * the sending and receiving socket addresses and the time it was received.
 */
class RtspInterleavedPacketHeader {
	private int channel;
	private InetSocketAddress fromSocketAddress;
	private InetSocketAddress toSocketAddress;
	private long timeStamp;

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public InetSocketAddress getFromSocketAddress() {
		return fromSocketAddress;
	}

	public void setFromSocketAddress(InetSocketAddress fromSocketAddress) {
		this.fromSocketAddress = fromSocketAddress;
	}

	public void setToSocketAddress(InetSocketAddress toSocketAddress) {
		this.toSocketAddress = toSocketAddress;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
