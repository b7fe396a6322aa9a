/*
 * Wraps a Netty UDP datagram channel bound to a local address and turns its asynchronous reads
 * into a blocking receive. open builds a bootstrap whose handler, an RtspDatagramDataFactory,
 * pushes each received packet into an unbounded queue that recv takes from, waits for the bind and
 * keeps the bound channel. send either waits for the write or hands the result to a listener, and
 * close shuts the channel and then drains the queue, releasing each queued buffer. open must come
 * first: send and recv throw IOException while no channel is held, and a second open throws
 * IllegalStateException.
 */
package com.dorlatro.stream.rtsp.nio;

import com.dorlatro.util.LogUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspDataUdpSocket {
	private static Logger logger = LoggerFactory.getLogger(RtspDataUdpSocket.class);

	private InetSocketAddress localAddress = null;
	/**
	 * Filled on the event loop by the factory handler and emptied by recv or close; open replaces
	 * it with a new queue each time.
	 */
	private BlockingQueue<RtspDatagramData> imq = null;
	private Channel nioChannel = null;
	
	public RtspDataUdpSocket() {
	}

	public InetSocketAddress getLocalAddress() {
		// Reads the address from the channel, not the cached field, so it shows the port actually
		// bound, for example an ephemeral one when port 0 was requested.
		return (nioChannel==null ? null : (InetSocketAddress)nioChannel.localAddress());
	}

	public void open(InetSocketAddress localAddress, NioEventLoopGroup nioEventLoopGroup) throws IOException {
		if (nioChannel!=null) {
			throw new IllegalStateException("Socket open");
		}

		//create the queue for received packets
		imq = new LinkedBlockingQueue<RtspDatagramData>();

		// Configure the bootstrap.
	    Bootstrap b = new Bootstrap();
	    b.channel(NioDatagramChannel.class);
	    b.localAddress(localAddress);
		b.group(nioEventLoopGroup);
		
		// Set up the pipeline factory.
		b.handler(new RtspDataChannelInitializer(new RtspDatagramDataFactory(imq)));
		
		ChannelFuture cf = b.bind();
		
		// Waiting without interruption makes open synchronous: on return the channel is either
		// bound or an IOException has been thrown.
		cf.awaitUninterruptibly();

		if (!cf.isSuccess()) {
			String error = "Cannot start RTSP UDP data socket on "
					+ localAddress.toString();
			if (cf.cause() != null) {
				throw new IOException(error, cf.cause());
			} else {
				throw new IOException(error);
			}
		}

		// Set only after a successful bind, so a failed open leaves the socket closed and open can
		// be called again.
		nioChannel = cf.channel();
		// Cached for log messages in send and close.
		this.localAddress = (InetSocketAddress)nioChannel.localAddress();
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, this.localAddress.toString(), "RTSP UDP data socket");
		}
	}

	public void close() {
		// end processing
		if (nioChannel==null) {
			return;
		}
		
		if (nioChannel.isOpen()) {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, localAddress.toString(), "Closing RTSP UDP data socket");
			}
			ChannelFuture cf = nioChannel.close();
		
			cf.awaitUninterruptibly();

			// if an error happens, report it, but keep processing
			if (!cf.isSuccess()) {
				String error = "Failed to close RTSP UDP data socket";
				if (cf.cause() != null) {
					LogUtility.error(logger, localAddress.toString(), error, cf.cause());
				} else {
					LogUtility.error(logger, localAddress.toString(), error);
				}
			}
		}

		// Cleared even when closing failed, so the socket always ends up closed and may be opened
		// again.
		nioChannel = null;
		localAddress = null;

		//flush out the packets that have not been read yet
		RtspDatagramData d;
		// Queued packets still hold Netty buffers that recv will never hand out, so each is
		// released here. The NoSuchElementException catch covers another thread emptying the queue
		// between isEmpty and remove.
		while (!imq.isEmpty()) {
			try {			
				d = imq.remove();
				ReferenceCountUtil.release(d.getContent());
			} catch (NoSuchElementException e) {
				break;
			}
		}
	}

	public void send(DatagramPacket msg) throws IOException {
		if (nioChannel==null) {
			throw new IOException("Socket closed");
		}

		ChannelFuture cf = nioChannel.writeAndFlush(msg);
		// Blocking variant: waits for the write, then logs any failure and rethrows it as an
		// IOException.
		cf.awaitUninterruptibly();

		if (!cf.isSuccess()) {// if an error happens, report it
			String error = "Cannot send messages via RTSP UDP data socket";
			if (cf.cause() != null) {
				LogUtility.error(logger, localAddress.toString(), error, cf.cause());
				throw new IOException(error, cf.cause());
			} else {
				LogUtility.error(logger, localAddress.toString(), error);
				throw new IOException(error);
			}
		}
	}

	public void send(DatagramPacket msg, ChannelFutureListener cfl) throws IOException {
		if (nioChannel==null) {
			throw new IOException("Socket closed");
		}

		// Returns at once; without a listener a failed write is reported nowhere.
		ChannelFuture cf = nioChannel.writeAndFlush(msg);
		if (cfl != null) {
			// if an error happens, it will be reported to the listener, but
			// the processing continues
			cf.addListener(cfl);
		}
	}

	public DatagramPacket recv() throws IOException {
		if (nioChannel==null) {
			throw new IOException("Socket closed");
		}

		RtspDatagramData d = null;
		// Blocks until a packet arrives; an interrupt ends the wait and makes recv return null
		// instead of throwing.
		while (d==null) {
			try {
				d = imq.take();
			} catch (InterruptedException e) {
				break;
			}
		}

		// Unlike close, nothing here releases the content buffer, so it passes to the caller.
		return (d==null ? null : d.getContent());
	}
}
