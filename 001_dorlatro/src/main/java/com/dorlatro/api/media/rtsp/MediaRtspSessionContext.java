/*
 * Bundles what one session shares: the RTSP client helper, SDP helper, listener, base and streams
 * URIs, and the current description, which ANNOUNCE replaces.
 */
package com.dorlatro.api.media.rtsp;

import com.dorlatro.protocol.sdp.BasicSdpHelper;
import com.dorlatro.stream.rtsp.client.RtspClientSessionHelper;

import java.net.URI;

import javax.sdp.SessionDescription;

class MediaRtspSessionContext {

	public RtspClientSessionHelper sessionHelper = null;
	public BasicSdpHelper sdpHelper = null;
	public MediaRtspApiListener listener = null;

	public URI baseUri = null;
	public URI streamsUri = null;
	public SessionDescription sessionDescription = null;

}
