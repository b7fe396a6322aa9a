/*
 * Hands out and takes back local socket addresses for UDP and for TCP data sockets. Each release
 * accepts either a socket address or an address and port.
 */
package com.dorlatro.stream.rtsp.nio;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface RtspDataSocketAddressAllocator {
	
	public InetSocketAddress acquireUdpAddress();
	
	public void releaseUdpAddress(InetSocketAddress isa);
	
	public void releaseUdpAddress(InetAddress address,int port);
	
	public InetSocketAddress acquireTcpAddress();
	
	public void releaseTcpAddress(InetSocketAddress isa);
	
	public void releaseTcpAddress(InetAddress address,int port);
	
}
