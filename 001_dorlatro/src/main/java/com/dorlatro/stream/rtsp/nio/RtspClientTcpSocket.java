/*
 * Owns one client TCP connection to an RTSP server, built with RtspClientChannelInitializer so
 * that incoming messages reach the RtspListener. A null channel means closed. open must come
 * before getTransaction, and a second open without close throws. close returns the object to the
 * closed state so it can be opened again. Both open and close block until Netty finishes the
 * operation.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspClientTcpSocket {
	// Attributes
	
	private static Logger logger = LoggerFactory.getLogger(RtspClientTcpSocket.class);
	
	/**
	 * Passed to the channel initializer on every open, so each new connection reports to the same
	 * listener.
	 */
	private RtspListener rtspListener;
	
	// Client socket connected to the remote server
	private Channel nioChannel;
	
	// Operations
	
	public RtspClientTcpSocket(RtspListener rtspListener) {
		this.rtspListener = rtspListener;
		this.nioChannel = null;
	}
	
	public InetSocketAddress getLocalAddress() {
		return (nioChannel == null ? null : (InetSocketAddress)nioChannel.localAddress());
	}
	
	public InetSocketAddress getRemoteAddress() {
		return (nioChannel == null ? null : (InetSocketAddress)nioChannel.remoteAddress());
	}
	
	public RtspClientTransaction getTransaction() {
		if(nioChannel == null) {
			throw new IllegalStateException("RTSP client socket is closed");
		}
		// Each call wraps the current channel in a new transaction object. That object holds the
		// channel itself, not this socket.
		return new RtspClientTransaction(nioChannel);
	}
	
	public boolean isOpen() {
		// A channel closed by the peer counts as not open even though nioChannel is still set.
		return (nioChannel != null && nioChannel.isOpen());
	}
	
	public void open(InetSocketAddress localAddress,InetSocketAddress remoteAddress,NioEventLoopGroup nioEventLoopGroup) throws IOException {
		if(nioChannel != null) {
			throw new IllegalStateException("RTSP client socket is open");
		}
		
		Bootstrap b = new Bootstrap();
		b.channel(NioSocketChannel.class);
		// With no local address given, the operating system picks the local address and port.
		if(localAddress != null) {
			b.localAddress(localAddress);
		}
		b.remoteAddress(remoteAddress);
		b.group(nioEventLoopGroup);
		b.handler(new RtspClientChannelInitializer(rtspListener));
		
		// connect completes asynchronously. Waiting here makes open return only once the
		// connection succeeded or failed, and the failure cause, when present, is carried in the
		// IOException.
		ChannelFuture cf = b.connect();
		cf.awaitUninterruptibly();
		if(!cf.isSuccess()) {
			String error = "Cannot start RTSP client socket to " + remoteAddress.toString();
			if(cf.cause() != null) {
				throw new IOException(error,cf.cause());
			} else {
				throw new IOException(error);
			}
		}
		
		nioChannel = cf.channel();
		if(logger.isDebugEnabled()) {
			logger.debug("RTSP client socket connected: " + nioChannel.localAddress().toString() + "->" + nioChannel.remoteAddress().toString());
		}
	}
	
	public void close() {
		if(nioChannel == null) {
			return;
		}
		
		if(nioChannel.isOpen()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Closing RTSP client socket: " + nioChannel.localAddress().toString() + "->" + nioChannel.remoteAddress().toString());
			}
			
			ChannelFuture cf = nioChannel.close();
			cf.awaitUninterruptibly();
			// A failed close is logged rather than thrown, and the channel reference is still
			// cleared below.
			if(!cf.isSuccess()) {
				String error = "Failed to close RTSP client socket to " + nioChannel.remoteAddress().toString();
				if(cf.cause() != null) {
					logger.error(error,cf.cause());
				} else {
					logger.error(error);
				}
			}
		}
		nioChannel = null;
	}
	
}
