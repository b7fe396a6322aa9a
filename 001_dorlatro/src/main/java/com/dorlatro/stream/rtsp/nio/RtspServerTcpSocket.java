/*
 * Runs a TCP listening socket for RTSP on a Netty event loop group. open binds a ServerBootstrap,
 * and each accepted connection gets its pipeline from an RtspServerChannelInitializer built with
 * the listener factory. close shuts only the listening channel. getTransaction wraps the listening
 * channel in an RtspServerTransaction and throws IllegalStateException while the socket is closed.
 * open requires a closed socket and blocks until the bind completes.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspServerTcpSocket {
	private static Logger logger = LoggerFactory.getLogger(RtspServerTcpSocket.class);

    private RtspListenerFactory listenerFactory;
	private Channel nioChannel;

	public RtspServerTcpSocket(RtspListenerFactory listenerFactory) {
		this.listenerFactory = listenerFactory;
        nioChannel = null;
	}

	public InetSocketAddress getLocalAddress() {
		return (nioChannel==null ? null : (InetSocketAddress)nioChannel.localAddress());
	}

	public InetSocketAddress getRemoteAddress() {
		return (nioChannel==null ? null : (InetSocketAddress)nioChannel.remoteAddress());
	}

	public RtspServerTransaction getTransaction() {
		if (nioChannel==null) {
			throw new IllegalStateException("RTSP server socket is closed");
		}
		return new RtspServerTransaction(nioChannel);
	}

	public void open(InetSocketAddress localAddress, NioEventLoopGroup nioEventLoopGroup) throws IOException {
		if (nioChannel!=null) {
			throw new IllegalStateException("RTSP server socket is open");
		}

		// Configure the server.
	    ServerBootstrap sb = new ServerBootstrap();
	    sb.channel(NioServerSocketChannel.class);
	    sb.localAddress(localAddress);
		sb.group(nioEventLoopGroup);
		// Logs events of the listening channel only; accepted connections are set up by the child
		// handler below.
		sb.handler(new LoggingHandler());

	    // Set up the pipeline factory.
	    sb.childHandler(new RtspServerChannelInitializer(this.listenerFactory));

	    ChannelFuture cf = sb.bind();
		
		// Waits for the bind; the field stays null on failure, so open may be retried.
		cf.awaitUninterruptibly();
		if (!cf.isSuccess()) {
			String error = "Cannot start RTSP server socket on " + localAddress.toString();
			if (cf.cause() != null) {
				throw new IOException(error, cf.cause());
			} else {
				throw new IOException(error);
			}
		}

		nioChannel = cf.channel();

		if (logger.isDebugEnabled()) {
			logger.debug("RTSP server socket listening on "+nioChannel.localAddress().toString());
		}
	}

	public void close() {
		// end processing
		if (nioChannel==null) {
			return;
		}
		
		if (nioChannel.isOpen()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Closing RTSP server socket listening on "+nioChannel.localAddress().toString());
			}
			ChannelFuture cf = nioChannel.close();
		
			cf.awaitUninterruptibly();

			// if an error happens, report it, but keep processing
			if (!cf.isSuccess()) {
				// The address is read here, before nioChannel is set to null below.
				String error = "Failed to close RTSP server socket on "+nioChannel.localAddress().toString();
				if (cf.cause() != null) {
					logger.error(error, cf.cause());
				} else {
					logger.error(error);
				}
			}
		}

		// Cleared even after a failed close, so a later open is allowed.
		nioChannel = null;
		
		// we do not know if there are any connect channels open with
		// servers connected to this socket. those channels will
		// remain open until they are closed by other parties
	}
}
