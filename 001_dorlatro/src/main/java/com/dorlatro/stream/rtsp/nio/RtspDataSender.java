package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.ChannelFutureListener;

import java.io.IOException;

/**
 * Sends media data of an RTSP session to its peer, over a data socket or interleaved on the RTSP connection.
 */
public interface RtspDataSender {
	public void send(byte content[], ChannelFutureListener cfl) throws IOException;

	public void sendAndWait(byte content[]) throws IOException;
}
