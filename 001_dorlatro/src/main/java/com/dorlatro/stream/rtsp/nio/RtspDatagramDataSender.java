/*
 * Sends byte arrays as UDP datagrams to one fixed remote address through an RtspDataUdpSocket.
 * Each call copies the bytes into a new unpooled buffer, so the caller may reuse its array
 * straight away. send returns at once and reports through the listener, while sendAndWait blocks
 * and throws IOException on failure.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.DatagramPacket;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RtspDatagramDataSender implements RtspDataSender {
	private InetSocketAddress remoteAddress;
	/**
	 * Opening and closing this socket stay with the caller; this class never closes it.
	 */
	private RtspDataUdpSocket dataSocket;
	
	public RtspDatagramDataSender(InetSocketAddress remoteAddress, RtspDataUdpSocket dataSocket) {
		if (remoteAddress==null) {
			throw new IllegalArgumentException("Specify a remote address");
		} 
		if (dataSocket==null) {
			throw new IllegalArgumentException("Specify a data socket");
		}
		this.remoteAddress = remoteAddress;
		this.dataSocket = dataSocket;
	}
	
	public RtspDataUdpSocket getDataSocket() {
		return dataSocket;
	}

	public InetSocketAddress getLocalAddress() {
		// Null while the socket is closed.
		return dataSocket.getLocalAddress();
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public void send(byte[] content, ChannelFutureListener cfl) throws IOException  {
		ByteBuf bb = Unpooled.copiedBuffer(content);
		DatagramPacket dp = new DatagramPacket(bb, remoteAddress);
		dataSocket.send(dp, cfl);
	}

	@Override
	public void sendAndWait(byte[] content) throws IOException {
		ByteBuf bb = Unpooled.copiedBuffer(content);
		DatagramPacket dp = new DatagramPacket(bb, remoteAddress);
		dataSocket.send(dp);
	}

}
