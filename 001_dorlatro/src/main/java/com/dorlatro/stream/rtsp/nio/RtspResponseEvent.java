package com.dorlatro.stream.rtsp.nio;

import io.netty.handler.codec.http.FullHttpResponse;

/**
 * An RTSP response received on a connection; further requests go through its transaction.
 */
public class RtspResponseEvent {
	private FullHttpResponse response;
	private RtspClientTransaction transaction;

	public RtspResponseEvent(FullHttpResponse response, RtspClientTransaction transaction) {
		this.response = response;
		this.transaction = transaction;
	}

	public FullHttpResponse getResponse() {
		return response;
	}

	public RtspClientTransaction getTransaction() {
		return transaction;
	}
}
