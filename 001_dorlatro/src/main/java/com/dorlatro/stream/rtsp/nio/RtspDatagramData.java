/*
 * Pairs a received Netty datagram with the local and remote addresses it travelled between, stored
 * through RtspData.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

class RtspDatagramData extends RtspData<DatagramPacket> {
	public RtspDatagramData(DatagramPacket content, InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
		super(content, localAddress, remoteAddress);
	}
}
