package com.dorlatro.stream.rtsp.nio;

import io.netty.handler.codec.http.FullHttpRequest;

/**
 * An RTSP request received on a connection, answered through its transaction.
 */
public class RtspRequestEvent {
	private FullHttpRequest request;
	private RtspServerTransaction transaction;

	public RtspRequestEvent(FullHttpRequest request, RtspServerTransaction transaction) {
		this.request = request;
		this.transaction = transaction;
	}

	public FullHttpRequest getRequest() {
		return request;
	}

	public RtspServerTransaction getTransaction() {
		return transaction;
	}
}
