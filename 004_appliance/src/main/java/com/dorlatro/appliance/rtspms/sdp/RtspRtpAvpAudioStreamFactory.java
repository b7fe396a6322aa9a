/*
 * Binds one SDP media description to one RTP transport and builds the RtpAvpAudioStream for it
 * lazily. The transport is either a listening TCP server pipe or an already addressed TCP or UDP
 * pipe, and each constructor sets exactly one of rtpServerPipe and rtpPacketPipe. getRtpAvpStream
 * opens the transport on its first successful call and caches the stream, so later calls return
 * the same object.
 */
package com.dorlatro.appliance.rtspms.sdp;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpAudioStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketServerSocketPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketSocketPipe;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.sdp.MediaDescription;

public class RtspRtpAvpAudioStreamFactory extends RtspRtpAvpStreamFactory {
	private RtpPacketServerSocketPipe rtpServerPipe;
	private RtpPacketPipe rtpPacketPipe;
	private RtpAudioIpcStream audioIpcStream;
	private RtpAvpAudioStream rtpAvpStream;

	public RtspRtpAvpAudioStreamFactory(
			MediaDescription mediaDescription,
			RtpPacketServerSocketPipe rtpServerPipe,
			RtpAudioIpcStream audioIpcStream) {
		super(mediaDescription);
		this.rtpServerPipe = rtpServerPipe;
		this.rtpPacketPipe = null;
		this.audioIpcStream = audioIpcStream;
		this.rtpAvpStream = null;
	}

	public RtspRtpAvpAudioStreamFactory(
			MediaDescription mediaDescription,
			RtpPacketSocketPipe rtpPacketPipe,
			RtpAudioIpcStream audioIpcStream) {
		super(mediaDescription);
		this.rtpServerPipe = null;
		this.rtpPacketPipe = rtpPacketPipe;
		this.audioIpcStream = audioIpcStream;
		this.rtpAvpStream = null;
	}

	public RtspRtpAvpAudioStreamFactory(
			MediaDescription mediaDescription,
			RtpPacketDatagramPipe rtpPacketPipe,
			RtpAudioIpcStream audioIpcStream) {
		super(mediaDescription);
		this.rtpServerPipe = null;
		this.rtpPacketPipe = rtpPacketPipe;
		this.audioIpcStream = audioIpcStream;
		this.rtpAvpStream = null;
	}

	@Override
	public InetSocketAddress getRtpSocketAddress() {
		// In server mode rtpServerPipe stays non-null even after accept fills rtpPacketPipe, so
		// this always reports the listening address, which is the port the helper acquired.
		return
			rtpServerPipe != null
			? rtpServerPipe.getLocalSocketAddress()
			: rtpPacketPipe.getLocalSocketAddress();
	}

	@Override
	public RtpAvpStream getRtpAvpStream() throws IOException {
		// If opening or accepting throws, rtpAvpStream stays null and a later call tries again. In
		// server mode the finally closes the listening pipe after one accept, even when accept
		// fails, so only one peer connection is taken.
		if (rtpAvpStream == null) {
			if (rtpServerPipe != null) {
				rtpServerPipe.open();
				try {
					rtpPacketPipe = rtpServerPipe.accept();
				} finally {
					rtpServerPipe.close();
				}
			} else {
				rtpPacketPipe.open();
			}
			rtpAvpStream = new RtpAvpAudioStream(rtpPacketPipe, audioIpcStream);
		}

		return rtpAvpStream;
	}
}
