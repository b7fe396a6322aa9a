/*
 * Callbacks for an RTSP endpoint: connection, disconnection and idle events, requests, responses
 * and interleaved data, plus the exception callback it inherits for failed sends.
 */
package com.dorlatro.stream.rtsp.nio;

public interface RtspListener extends RtspExceptionListener {
	public void processConnect(RtspConnectionEvent connectionEvent);
	public void processDisconnect(RtspConnectionEvent connectionEvent);
	public void processIdle(RtspConnectionEvent connectionEvent);
	public void processRequest(RtspRequestEvent requestEvent);
	public void processResponse(RtspResponseEvent responseEvent);
	public void processInterleaved(RtspInterleavedEvent interleavedEvent);
}
