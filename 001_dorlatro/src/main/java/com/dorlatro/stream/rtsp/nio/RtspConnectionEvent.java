package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

/**
 * A connect, disconnect or idle event of an RTSP connection. The connection is
 * offered as a client or server transaction, as the listener's side needs.
 */
public class RtspConnectionEvent {
	private Channel ch;
	private InetSocketAddress remoteAddress;

	public RtspConnectionEvent(Channel ch, InetSocketAddress remoteAddress) {
		this.ch = ch;
		this.remoteAddress = remoteAddress;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public RtspClientTransaction getClientTransaction() {
		return new RtspClientTransaction(ch);
	}

	public RtspServerTransaction getServerTransaction() {
		return new RtspServerTransaction(ch);
	}
}
