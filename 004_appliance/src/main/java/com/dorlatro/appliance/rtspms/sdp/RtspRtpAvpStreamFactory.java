/*
 * Serves as the base for per-stream factories that keep the SDP media description they were built
 * for and supply a local RTP address and an RtpAvpStream.
 */
package com.dorlatro.appliance.rtspms.sdp;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.sdp.MediaDescription;

public abstract class RtspRtpAvpStreamFactory {
	private MediaDescription mediaDescription;

	public RtspRtpAvpStreamFactory(MediaDescription mediaDescription) {
		this.mediaDescription = mediaDescription;
	}

	public MediaDescription getMediaDescription() {
		return mediaDescription;
	}

	public abstract InetSocketAddress getRtpSocketAddress();
	public abstract RtpAvpStream getRtpAvpStream() throws IOException;
}
