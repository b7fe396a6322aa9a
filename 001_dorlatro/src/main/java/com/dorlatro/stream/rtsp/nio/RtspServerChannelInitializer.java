package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.DefaultMaxBytesRecvByteBufAllocator;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspDecoder;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Pipeline of each connection accepted by an RTSP server socket: the server twin of
 * RtspClientChannelInitializer, dispatching to the listener the factory hands out.
 */
class RtspServerChannelInitializer extends ChannelInitializer<Channel> {
	// Attributes
	
	private RtspListenerFactory listenerFactory;
	
	// Operations
	
	public RtspServerChannelInitializer(RtspListenerFactory listenerFactory) {
		if(listenerFactory == null) {
			throw new IllegalArgumentException("Specify an RTSP listener factory");
		}
		this.listenerFactory = listenerFactory;
	}
	
	@Override
	protected void initChannel(Channel channel) throws Exception {
		ChannelPipeline cp = channel.pipeline();
		
		InternalLogger logger = InternalLoggerFactory.getInstance(LoggingHandler.class);
		if(logger.isTraceEnabled()) {
			cp.addLast("logger",new LoggingHandler(LogLevel.TRACE));
		}
		
		// Called first for incoming messages and last for outgoing messages, thus before the decoder and RtspMessageDispatcher
		cp.addLast("interceptor",new RtspInterceptor());
		
		cp.addLast("decoder",new RtspDecoder());
		cp.addLast("aggregator",new HttpObjectAggregator(RtspNioConstants.MAX_BYTES_PER_READ));
		cp.addLast("encoder",new RtspEncoder());
		
		cp.addLast("idle",new IdleStateHandler(0,0,60,TimeUnit.SECONDS));
		cp.addLast("dispatcher",new RtspMessageDispatcher(listenerFactory.getListener()));
		
		ChannelConfig c = channel.config();
		c.setRecvByteBufAllocator(new DefaultMaxBytesRecvByteBufAllocator(RtspNioConstants.MAX_BYTES_PER_READ,RtspNioConstants.MAX_BYTES_PER_READ));
	}
	
}
