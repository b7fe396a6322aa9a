package com.dorlatro.protocol.rtp;

import java.net.InetSocketAddress;

/**
 * Receive information that a packet pipe attaches to an RTP packet: the
 * sender and receiver socket addresses and the time (milliseconds after
 * epoch) at which the packet was read.
 */
public class RtpPacketHeader {

	private InetSocketAddress fromSocketAddress;
	private InetSocketAddress toSocketAddress;
	private long timeStamp;

	/**
	 * @return the sender socket address
	 */
	public InetSocketAddress getFromSocketAddress() {
		return fromSocketAddress;
	}

	/**
	 * @param fromSocketAddress the sender socket address to set
	 */
	public void setFromSocketAddress(InetSocketAddress fromSocketAddress) {
		this.fromSocketAddress = fromSocketAddress;
	}

	/**
	 * @return the receiver socket address
	 */
	public InetSocketAddress getToSocketAddress() {
		return toSocketAddress;
	}

	/**
	 * @param toSocketAddress the receiver socket address to set
	 */
	public void setToSocketAddress(InetSocketAddress toSocketAddress) {
		this.toSocketAddress = toSocketAddress;
	}

	/**
	 * @return the time the packet was read (milliseconds after epoch)
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the time the packet was read (milliseconds after epoch)
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString() {
		return "from " + fromSocketAddress + " to " + toSocketAddress + " at " + timeStamp;
	}
}
