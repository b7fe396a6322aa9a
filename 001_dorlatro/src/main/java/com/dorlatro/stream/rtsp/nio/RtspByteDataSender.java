/*
 * Sends raw byte arrays over an RtspDataTcpSocket and reports that socket's addresses. The socket
 * must be given at construction, and no setter replaces it.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RtspByteDataSender implements RtspDataSender {
	// Attributes
	
	private RtspDataTcpSocket dataSocket;
	
	// Operations
	
	public RtspByteDataSender(RtspDataTcpSocket dataSocket) {
		if(dataSocket == null) {
			throw new IllegalArgumentException("Specify a data socket");
		}
		
		this.dataSocket = dataSocket;
	}
	
	public RtspDataTcpSocket getDataSocket() {
		return dataSocket;
	}
	
	public InetSocketAddress getLocalAddress() {
		return dataSocket.getLocalAddress();
	}
	
	public InetSocketAddress getRemoteAddress() {
		return dataSocket.getRemoteAddress();
	}
	
	@Override
	public void send(byte content[],ChannelFutureListener cfl) throws IOException {
		// The array is copied, so the caller may reuse it once send returns. The listener learns
		// the write's outcome later.
		ByteBuf bb = Unpooled.copiedBuffer(content);
		dataSocket.send(bb,cfl);
	}
	
	@Override
	public void sendAndWait(byte content[]) throws IOException {
		ByteBuf bb = Unpooled.copiedBuffer(content);
		// Blocks until the write finishes and throws IOException if it failed.
		dataSocket.send(bb);
	}
	
}
