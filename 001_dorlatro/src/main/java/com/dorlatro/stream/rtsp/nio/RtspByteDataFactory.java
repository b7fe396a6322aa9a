/*
 * Netty inbound handler that wraps each received TCP chunk or UDP datagram as an RtspByteData and
 * puts it on the queue given at construction. Each path copies the bytes into an unpooled buffer
 * and releases the Netty message, so the queued item owns its buffer and whoever takes it from the
 * queue must release it. Any other message type goes to the base handler.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;

class RtspByteDataFactory extends RtspDataFactory<RtspByteData> {
	// Operations
	
	public RtspByteDataFactory(BlockingQueue<RtspByteData> imq) {
		super(imq);
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception {
		if(msg instanceof ByteBuf) {
			// TCP
			ByteBuf bb = (ByteBuf)msg;
			bb = Unpooled.copiedBuffer(bb);
			((ByteBuf)msg).release();
			
			InetSocketAddress localIsa = (InetSocketAddress)ctx.channel().localAddress();
			InetSocketAddress remoteIsa = (InetSocketAddress)ctx.channel().remoteAddress();
			
			RtspByteData d = new RtspByteData(bb,localIsa,remoteIsa);
			addToQueue(d);
		} else if(msg instanceof DatagramPacket) {
			// UDP
			DatagramPacket dp = (DatagramPacket)msg;
			ByteBuf bb = Unpooled.copiedBuffer(dp.content());
			dp.release();
			
			// The addresses come from the datagram itself, because one UDP channel can exchange
			// packets with many peers.
			InetSocketAddress localIsa = dp.recipient();
			InetSocketAddress remoteIsa = dp.sender();
			
			RtspByteData d = new RtspByteData(bb,localIsa,remoteIsa);
			addToQueue(d);
		} else {
			super.channelRead(ctx,msg);
		}
	}
	
}
