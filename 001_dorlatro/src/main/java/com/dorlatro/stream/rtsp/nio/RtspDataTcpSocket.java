/*
 * Wraps a Netty TCP channel that carries RTSP data. It opens either as a listening server or as a
 * connecting client on an event loop group the caller supplies. Both open paths create a fresh
 * queue and pass it through a factory to the channel initializer, and recv takes items from that
 * queue. send writes to the first accepted connection in server mode, or to the connected channel
 * in client mode. open must come before send and recv, a second open without close throws, and
 * close releases any buffers still queued.
 */
package com.dorlatro.stream.rtsp.nio;

import com.dorlatro.util.LogUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspDataTcpSocket {
	// Attributes
	
	private static Logger logger = LoggerFactory.getLogger(RtspDataTcpSocket.class);
	
	// Local address the channel is bound to
	private InetSocketAddress localAddress;
	
	/**
	 * Replaced by each open and drained by close; items that recv takes leave the queue, so their
	 * buffers become the caller's to release.
	 */
	private BlockingQueue<RtspByteData> imq;
	
	/**
	 * Holds the listening channel in server mode or the connected channel in client mode; null
	 * means closed, and open, send, recv and close all test it.
	 */
	private Channel nioChannel;
	
	// Accepted child connections in server mode
	private ChannelGroup childChannels;
	
	// Operations
	
	public RtspDataTcpSocket() {
		localAddress = null;
		imq = null;
		nioChannel = null;
	}
	
	public InetSocketAddress getLocalAddress() {
		// Reads the live channel rather than the cached field, so this returns null once close has
		// run.
		return (nioChannel == null ? null : (InetSocketAddress)nioChannel.localAddress());
	}
	
	public InetSocketAddress getRemoteAddress() {
		return (nioChannel == null ? null : (InetSocketAddress)nioChannel.remoteAddress());
	}
	
	public void open(InetSocketAddress localAddress,NioEventLoopGroup nioEventLoopGroup) throws IOException {
		open(localAddress,nioEventLoopGroup,false);
	}
	
	public void open(InetSocketAddress localAddress,NioEventLoopGroup nioEventLoopGroup,boolean framedData) throws IOException {
		if(nioChannel != null) {
			throw new IllegalStateException("Socket open");
		}
		
		// Created before the bootstrap because the factory below captures this queue.
		imq = new LinkedBlockingQueue<RtspByteData>();
		
		ServerBootstrap b = new ServerBootstrap();
		b.channel(NioServerSocketChannel.class);
		b.localAddress(localAddress);
		b.group(nioEventLoopGroup);
		b.handler(new LoggingHandler(LogLevel.DEBUG));
		// Every accepted connection is recorded here before the data initializer joins its
		// pipeline, so close can shut down the accepted connections and getDataChannel can pick
		// one.
		final ChannelGroup children = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
		final RtspDataChannelInitializer childInitializer = new RtspDataChannelInitializer(framedData,new RtspByteDataFactory(imq));
		b.childHandler(new ChannelInitializer<Channel>() {
			@Override
			protected void initChannel(Channel ch) {
				children.add(ch);
				ch.pipeline().addLast(childInitializer);
			}
		});
		childChannels = children;
		
		ChannelFuture cf = b.bind();
		// Blocks the caller until the bind completes; on failure nioChannel stays null, so the
		// socket counts as closed and open may be called again.
		cf.awaitUninterruptibly();
		if(!cf.isSuccess()) {
			
			String error = "Cannot start RTSP TCP server data socket on " + localAddress.toString();
			if(cf.cause() != null) {
				throw new IOException(error,cf.cause());
			} else {
				throw new IOException(error);
			}
		}
		
		nioChannel = cf.channel();
		// Reads back the bound address, so a request for port 0 is stored with the port the system
		// actually chose.
		this.localAddress = (InetSocketAddress)nioChannel.localAddress();
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger,this.localAddress.toString(),"RTSP TCP server data socket");
		}
	}
	
	public void open(InetSocketAddress localAddress,InetSocketAddress remoteAddress,NioEventLoopGroup nioEventLoopGroup) throws IOException {
		open(localAddress,remoteAddress,nioEventLoopGroup,false);
	}
	
	public void open(InetSocketAddress localAddress,InetSocketAddress remoteAddress,NioEventLoopGroup nioEventLoopGroup,boolean framedData) throws IOException {
		if(nioChannel != null) {
			throw new IllegalStateException("Socket open");
		}
		
		imq = new LinkedBlockingQueue<RtspByteData>();
		
		Bootstrap b = new Bootstrap();
		b.channel(NioSocketChannel.class);
		b.localAddress(localAddress);
		b.remoteAddress(remoteAddress);
		b.group(nioEventLoopGroup);
		// In client mode the data initializer is the channel's own handler, with no child group
		// involved.
		b.handler(new RtspDataChannelInitializer(framedData,new RtspByteDataFactory(imq)));
		
		ChannelFuture cf = b.connect();
		cf.awaitUninterruptibly();
		if(!cf.isSuccess()) {
			
			String error = "Cannot start RTSP TCP client data socket on " + localAddress.toString();
			if(cf.cause() != null) {
				throw new IOException(error,cf.cause());
			} else {
				throw new IOException(error);
			}
		}
		
		nioChannel = cf.channel();
		this.localAddress = (InetSocketAddress)nioChannel.localAddress();
		
		if(logger.isDebugEnabled()) {
			LogUtility.debug(logger,this.localAddress.toString(),"RTSP TCP client data socket");
		}
	}
	
	public void close() {
		if(nioChannel == null) {
			return;
		}
		
		// A channel the peer already closed skips the close call, but the cleanup below still
		// runs.
		if(nioChannel.isOpen()) {
			if(logger.isDebugEnabled()) {
				LogUtility.debug(logger,localAddress.toString(),"Closing RTSP TCP data socket");
			}
			
			ChannelFuture cf = nioChannel.close();
			cf.awaitUninterruptibly();
			if(!cf.isSuccess()) {
				String error = "Failed to close RTSP TCP data socket";
				if(cf.cause() != null) {
					LogUtility.error(logger,localAddress.toString(),error,cf.cause());
				} else {
					LogUtility.error(logger,localAddress.toString(),error);
				}
			}
		}
		if(childChannels != null) {
			// Waits until every accepted connection is closed, then drops the group so a later
			// client-mode open sees null here.
			childChannels.close().awaitUninterruptibly();
			childChannels = null;
		}
		nioChannel = null;
		localAddress = null;
		
		// remove throws NoSuchElementException once the queue is empty, which ends the loop; each
		// queued buffer is released so it is not left unreleased after close.
		while(true) {
			try {
				RtspByteData d = imq.remove();
				
				ReferenceCountUtil.release(d.getContent());
			} catch(NoSuchElementException e) {
				break;
			}
		}
	}
	
	// In server mode data goes to the accepted connection, not to the listening channel
	private Channel getDataChannel() {
		// Before any connection is accepted, the group is empty and the listening channel is
		// returned instead.
		return (childChannels == null || childChannels.isEmpty() ? nioChannel : childChannels.iterator().next());
	}
	
	public void send(ByteBuf bb) throws IOException {
		if(nioChannel == null) {
			throw new IOException("Socket closed");
		}
		
		// Blocks until the write finishes; a failure is logged and then rethrown as IOException.
		ChannelFuture cf = getDataChannel().writeAndFlush(bb);
		cf.awaitUninterruptibly();
		if(!cf.isSuccess()) {
			String error = "Cannot send messages via RTSP TCP data socket";
			if(cf.cause() != null) {
				LogUtility.error(logger,localAddress.toString(),error,cf.cause());
				throw new IOException(error,cf.cause());
			} else {
				LogUtility.error(logger,localAddress.toString(),error);
				throw new IOException(error);
			}
		}
	}
	
	public void send(ByteBuf bb,ChannelFutureListener cfl) throws IOException {
		if(nioChannel == null) {
			throw new IOException("Socket closed");
		}
		
		// Returns without waiting; when cfl is null, a failed write is neither logged nor thrown.
		ChannelFuture cf = getDataChannel().writeAndFlush(bb);
		if(cfl != null) {
			cf.addListener(cfl);
		}
	}
	
	public ByteBuf recv() throws IOException {
		if(nioChannel == null) {
			throw new IOException("Socket closed");
		}
		
		RtspByteData d = null;
		while(d == null) {
			try {
				// take blocks until an item arrives; an interrupt ends the wait and recv returns
				// null instead of throwing.
				d = imq.take();
			} catch(InterruptedException e) {
				// Give up waiting when interrupted
				break;
			}
		}
		// The caller owns the returned buffer and must release it, since close only releases
		// buffers still in the queue.
		return (d == null ? null : d.getContent());
	}
	
}
