package com.dorlatro.stream.rtsp.nio;

import io.netty.channel.ChannelFutureListener;

import java.io.IOException;

/**
 * Sends media data interleaved on the RTSP connection of a server transaction, on one channel.
 */
public class RtspInterleavedDataSender implements RtspDataSender {
	private RtspServerTransaction serverTransaction;
	private int channelId;

	/**
	 * @param serverTransaction transaction of the RTSP connection
	 * @param channelId interleaved channel, 0 to 255 held in a byte
	 */
	public RtspInterleavedDataSender(RtspServerTransaction serverTransaction, byte channelId) {
		if (serverTransaction == null) {
			throw new IllegalArgumentException("Specify a server transaction");
		}
		this.serverTransaction = serverTransaction;
		this.channelId = channelId & 0xFF;
	}

	@Override
	public void send(byte[] content, ChannelFutureListener cfl) throws IOException {
		serverTransaction.send(channelId, content, cfl);
	}

	@Override
	public void sendAndWait(byte[] content) throws IOException {
		serverTransaction.sendAndWait(channelId, content);
	}
}
