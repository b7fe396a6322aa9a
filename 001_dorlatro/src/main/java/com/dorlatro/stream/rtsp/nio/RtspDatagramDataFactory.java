package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;

class RtspDatagramDataFactory extends RtspDataFactory<RtspDatagramData> {
	public RtspDatagramDataFactory(BlockingQueue<RtspDatagramData> imq) {
		super(imq);
	}

	/**
	 * Queues each datagram without releasing it; the caller of recv() or RtspDataUdpSocket.close()
	 * releases it later. Other message types go to the base class.
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof DatagramPacket) {
			// create new receive buffer
			DatagramPacket dp = (DatagramPacket) msg;

			// create a new data to be inserted to a message queue
			InetSocketAddress localIsa = (InetSocketAddress) dp.recipient();
			// recipient() is the local end and sender() the remote end of the datagram.
			InetSocketAddress remoteIsa = (InetSocketAddress) dp.sender();

			RtspDatagramData d = new RtspDatagramData(dp, localIsa, remoteIsa);

			// save it to the queue
			addToQueue(d);
		} else {
			super.channelRead(ctx, msg);
		}
	}
}
