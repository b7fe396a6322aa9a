/*
 * Pairs received content of any type with the local and remote socket addresses it was exchanged
 * between. All three are set once in the constructor and only read afterwards.
 */
package com.dorlatro.stream.rtsp.nio;

import java.net.InetSocketAddress;

class RtspData<C> {
	// Attributes
	
	private InetSocketAddress localAddress;
	private InetSocketAddress remoteAddress;
	
	private C content;
	
	// Operations
	
	public RtspData(C content,InetSocketAddress localAddress,InetSocketAddress remoteAddress) {
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.content = content;
	}
	
	public InetSocketAddress getLocalAddress() {
		return localAddress;
	}
	
	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public C getContent() {
		return content;
	}
	
}
