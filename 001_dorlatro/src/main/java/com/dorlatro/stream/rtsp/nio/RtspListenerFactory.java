package com.dorlatro.stream.rtsp.nio;

/**
 * Hands an RTSP server socket the listener for each connection it accepts.
 */
public interface RtspListenerFactory {
	public RtspListener getListener();
}
