/*
 * Adapts a Netty write future to an RtspExceptionListener: only a write that failed without being
 * cancelled produces an event, which carries the cause and the user data given at construction.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public class SendAndNotifyListener implements ChannelFutureListener {
	private RtspExceptionListener rtspListener;
	private Object userData;

	public SendAndNotifyListener(RtspExceptionListener rtspListener) {
		this(rtspListener, null);
	}

	public SendAndNotifyListener(RtspExceptionListener rtspListener, Object userData) {
		if (rtspListener==null) {
			throw new IllegalArgumentException("Specify listener for RTSP events");
		}
		this.rtspListener = rtspListener;
		this.userData = userData;
	}

	@Override
	public void operationComplete(ChannelFuture cf) {
		// A successful write and a cancelled one both return without notifying; only failures
		// reach the listener.
		if (cf.isSuccess()) return;
		if (cf.isCancelled()) return;
		rtspListener.processException(new RtspExceptionEvent(cf.cause(), userData));
	}
}
