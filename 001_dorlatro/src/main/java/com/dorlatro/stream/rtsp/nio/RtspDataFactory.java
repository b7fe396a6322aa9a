/*
 * Base Netty inbound handler for data channels that holds the queue received items are delivered
 * to. Subclasses turn the messages they recognise into queue items with addToQueue and pass the
 * rest to this channelRead.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RtspDataFactory<M> extends ChannelInboundHandlerAdapter {
	// Attributes
	
	protected static Logger logger = LoggerFactory.getLogger(RtspDataFactory.class);
	
	protected BlockingQueue<M> imq;
	
	// Operations
	
	protected void addToQueue(M m) {
		try {
			// put waits for room if the queue has a capacity limit, holding up the calling thread
			// meanwhile.
			imq.put(m);
		} catch(InterruptedException e) {
			// Message is dropped when interrupted
		}
	}
	
	public RtspDataFactory(BlockingQueue<M> imq) {
		this.imq = imq;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx,Object msg) throws Exception {
		// Releases messages that no subclass took, so their buffers are not leaked.
		ReferenceCountUtil.release(msg);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx,Throwable cause) throws Exception {
		// Errors are only logged. They are not passed further along the pipeline, and the channel
		// is not closed here.
		logger.error("Unexpected",cause);
	}
	
}
