/*
 * Holds one interleaved frame's header and payload bytes together with a Netty DecoderResult, so
 * pipeline code can tell decoded frames from failures. The constructor that takes only a result
 * leaves the header and bytes null, so callers must check for null before reading them.
 */
package com.dorlatro.stream.rtsp.nio;

import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.DecoderResultProvider;

class RtspInterleavedPacket implements DecoderResultProvider {
	private DecoderResult dr = null;
	private RtspInterleavedPacketHeader packetHeader = null;
	private byte packetBytes[] = null;

	public RtspInterleavedPacket(DecoderResult dr) {
		this.dr = dr;
	}

	public RtspInterleavedPacket(RtspInterleavedPacketHeader packetHeader, byte packetBytes[]) {
		this.packetHeader = packetHeader;
		this.packetBytes = packetBytes;
	}

	@Override
	public DecoderResult decoderResult() {
		return dr;
	}

	public void setDecoderResult(DecoderResult dr) {
		this.dr = dr;
	}

	public RtspInterleavedPacketHeader getPacketHeader() {
		return packetHeader;
	}

	public byte[] getPacketBytes() {
		return packetBytes;
	}
}
