package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of an RTSP channel pipeline: turns channel events, aggregated requests and responses
 * and interleaved packets into calls of the connection's RtspListener, and releases what it dispatched.
 */
class RtspMessageDispatcher extends ChannelInboundHandlerAdapter {
	private static Logger logger = LoggerFactory.getLogger(RtspMessageDispatcher.class);

	private RtspListener rtspListener;

	// Remote address of the connection, kept so that the disconnect names the same peer as the connect
	private InetSocketAddress remoteAddress;

	public RtspMessageDispatcher(RtspListener rtspListener) {
		if (rtspListener == null) {
			throw new IllegalArgumentException("Specify listener for RTSP events");
		}
		this.rtspListener = rtspListener;
	}

	private RtspConnectionEvent getConnectionEvent(ChannelHandlerContext ctx) {
		if (remoteAddress == null) {
			remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
		}
		return new RtspConnectionEvent(ctx.channel(), remoteAddress);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		rtspListener.processConnect(getConnectionEvent(ctx));
		ctx.fireChannelActive();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		rtspListener.processDisconnect(getConnectionEvent(ctx));
		ctx.fireChannelInactive();
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			rtspListener.processIdle(getConnectionEvent(ctx));
		} else {
			ctx.fireUserEventTriggered(evt);
		}
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		try {
			if (msg instanceof FullHttpRequest) {
				FullHttpRequest httpRequest = (FullHttpRequest) msg;
				if (httpRequest.decoderResult().isFailure()) {
					rtspListener.processException(new RtspExceptionEvent(httpRequest.decoderResult().cause(), getConnectionEvent(ctx).getRemoteAddress()));
				} else {
					rtspListener.processRequest(new RtspRequestEvent(httpRequest, new RtspServerTransaction(ctx.channel())));
				}
			} else if (msg instanceof FullHttpResponse) {
				FullHttpResponse httpResponse = (FullHttpResponse) msg;
				if (httpResponse.decoderResult().isFailure()) {
					rtspListener.processException(new RtspExceptionEvent(httpResponse.decoderResult().cause(), getConnectionEvent(ctx).getRemoteAddress()));
				} else {
					rtspListener.processResponse(new RtspResponseEvent(httpResponse, new RtspClientTransaction(ctx.channel())));
				}
			} else if (msg instanceof RtspInterleavedPacket) {
				rtspListener.processInterleaved(new RtspInterleavedEvent((RtspInterleavedPacket) msg));
			} else {
				logger.warn("Unexpected message on RTSP connection " + ctx.channel().remoteAddress() + ": " + msg.getClass().getName());
			}
		} finally {
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		rtspListener.processException(new RtspExceptionEvent(cause, getConnectionEvent(ctx).getRemoteAddress()));
	}
}
