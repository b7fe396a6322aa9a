/*
 * Builds the pipeline of a data connection. It adds optional trace logging, then length-prefix
 * framing when framedData is true, and last the given RtspDataFactory, which receives the bytes.
 * Reads are capped at RtspNioConstants.MAX_BYTES_PER_READ.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.DefaultMaxBytesRecvByteBufAllocator;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.ByteOrder;

class RtspDataChannelInitializer extends ChannelInitializer<Channel> {
	// Attributes
	
	private RtspDataFactory<?> dataFactory;
	
	private boolean framedData;
	
	// Operations
	
	public RtspDataChannelInitializer(RtspDataFactory<?> dataFactory) {
		// Defaults to unframed data, so the factory sees bytes in whatever chunks TCP delivers.
		this(false,dataFactory);
	}
	
	public RtspDataChannelInitializer(boolean framedData,RtspDataFactory<?> dataFactory) {
		this.framedData = framedData;
		this.dataFactory = dataFactory;
	}
	
	@Override
	protected void initChannel(Channel channel) throws Exception {
		ChannelPipeline cp = channel.pipeline();
		
		InternalLogger logger = InternalLoggerFactory.getInstance(LoggingHandler.class);
		if(logger.isTraceEnabled()) {
			cp.addLast("logger",new LoggingHandler(LogLevel.TRACE));
		}
		
		if(framedData) {
			// Each frame is prefixed by a 2-byte big-endian length
			cp.addLast("decoder",new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN,RtspNioConstants.MAX_BYTES_PER_READ,0,2,0,2,true));
			// Outbound buffers get their length written as two big-endian bytes, not counting the
			// prefix, so one payload can hold at most 65535 bytes.
			cp.addLast("encoder",new LengthFieldPrepender(ByteOrder.BIG_ENDIAN,2,0,false));
		}
		cp.addLast("processor",dataFactory);
		
		ChannelConfig c = channel.config();
		c.setRecvByteBufAllocator(new DefaultMaxBytesRecvByteBufAllocator(RtspNioConstants.MAX_BYTES_PER_READ,RtspNioConstants.MAX_BYTES_PER_READ));
	}
	
}
