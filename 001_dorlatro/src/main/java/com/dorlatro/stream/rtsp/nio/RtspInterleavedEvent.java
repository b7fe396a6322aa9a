/*
 * Wraps a decoded interleaved packet for listeners and reads the sender address, channel number
 * and payload from the packet and its header.
 */
package com.dorlatro.stream.rtsp.nio;

import java.net.InetSocketAddress;

public class RtspInterleavedEvent {
	public RtspInterleavedPacket rip;

	public RtspInterleavedEvent(RtspInterleavedPacket rip) {
		this.rip = rip;
	}
	public InetSocketAddress getRemoteAddress() {
		return rip.getPacketHeader().getFromSocketAddress();
	}
	public int getChannel() {
		return rip.getPacketHeader().getChannel();
	}
	public byte[] getPacketBytes() {
		return rip.getPacketBytes();
	}
}
