/*
 * Holds one ByteBuf read from a data socket together with the local and remote socket addresses it
 * travelled between.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.buffer.ByteBuf;

import java.net.InetSocketAddress;

class RtspByteData extends RtspData<ByteBuf> {
	// Operations
	
	public RtspByteData(ByteBuf content,InetSocketAddress localAddress,InetSocketAddress remoteAddress) {
		super(content,localAddress,remoteAddress);
	}
	
}
