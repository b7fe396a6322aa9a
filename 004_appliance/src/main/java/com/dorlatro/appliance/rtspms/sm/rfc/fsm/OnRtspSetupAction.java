/*
 * Handles an RTSP SETUP request for a recording session. It adopts the request's Session header as
 * the session ID, requires a Transport header, finds the SDP media description for the request
 * URI, then tries the comma-separated transports in order and takes the first acceptable one. A
 * UDP choice adds an RTP/AVP stream to fsmContext.rtpUdpStreamVector and answers with client and
 * server ports. An interleaved TCP choice takes a channel from the allocator, maps it to an audio
 * IPC stream and answers with that channel. Every outcome stores its reply in
 * fsmContext.rtspResponse before returning the pass or fail transition.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetupAction extends FsmPassFailAction<FullHttpRequest> {
	
	private static Logger logger = LoggerFactory.getLogger(OnRtspSetupAction.class);
	
	/**
	 * Shared FSM state that this action reads and writes: session ID, metadata, stream collections
	 * and the pending RTSP response.
	 */
	private RtspRfcRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;
	
	public OnRtspSetupAction (RtspRfcRecordingSessionFsmContext fc, FsmTransition pt, FsmTransition ft) {
		super(pt, ft);
		
		fsmContext = fc;
		rsContext = fc.rsContext;
	}

	/**
	 * Before taking the base fail transition, runs a termination notice with INTERNAL_ERROR, so
	 * each failure path (bad request, unsupported transport, unexpected throwable) reports the
	 * session as ended.
	 */
	protected FsmTransition fail (FullHttpRequest httpRequest) {
		NotifyTerminatedAction notifyAction = new NotifyTerminatedAction(fsmContext);
		notifyAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
		notifyAction.execute();
		
		return super.fail(httpRequest);
	}
	
	@Override
	public FsmTransition execute (FullHttpRequest httpRequest) {
		HttpHeaders httpHeaders = httpRequest.headers();
		String rtspSessionId = httpHeaders.get(RtspHeaderNames.SESSION);
		// When the Session header differs from the stored ID, both the metadata and the cached
		// fsmContext.sessionId switch to it, so later log lines carry the new ID.
		if (!fsmContext.sessionMetaData.getSessionId().equals(rtspSessionId)) {
			fsmContext.sessionMetaData.setSessionId(rtspSessionId);
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId, "Switching to session ID: " + fsmContext.sessionMetaData.getSessionId());
			}
			fsmContext.sessionId = fsmContext.sessionMetaData.getSessionId();
		}

		// Make sure we were given a transport, that's ESSENTIAL to do the SETUP.
		if (!httpHeaders.contains(RtspHeaderNames.TRANSPORT)) {
			LogUtility.error(logger, fsmContext.sessionId, "Missing Transport header in request");
			fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST, rsContext.rtspSessionHelper.getTrailingHeaders());
			return fail (httpRequest);
		}
		
		// Find the SDP media description matching the request's control URI.
		MediaDescription mediaDescription = null;
		try {
			// The media description is chosen by matching the request URI against the aggregate
			// control URI and the session's SDP; an SdpException is treated the same as no match.
			mediaDescription = rsContext.sdpHelper.getMediaDescription(rsContext.mediaSd, rsContext.aggregateControlUri, httpRequest.uri());
		}
		catch (SdpException se) {
			LogUtility.error(logger, fsmContext.sessionId, "Invalid media description for session", se);
			mediaDescription = null;
		}
		if (mediaDescription == null) {
			// No media description, bail out.
			LogUtility.error(logger, fsmContext.sessionId, "Cannot determine media description for control URI: " + httpRequest.uri().toString());
			fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST);
			return fail (httpRequest);
		}

		// The Transport header may list several transports; take the first one that is supported.
		String transport = httpHeaders.get(RtspHeaderNames.TRANSPORT);
		// For example "RTP/AVP;unicast;client_port=5000,RTP/AVP/TCP;interleaved=0" yields two
		// candidates, tried left to right until one produces a response.
		String[] transports = transport.split(",");
		for (String t : transports) {

			
			// Only the basic RTP/AVP profiles: UDP, TCP or plain.
			if (!t.startsWith("RTP/AVP/UDP;") && !t.startsWith("RTP/AVP/TCP;") && !t.startsWith("RTP/AVP;")) {
				continue;
			}
		
			// Only unicast or interleaved transports.
			if (t.indexOf("unicast") < 0 && t.indexOf("interleaved") < 0) {
				continue;
			}
			
			// The mode *must* be "RECORD" or it must not be stated.
			if (t.indexOf("mode") >= 0 && t.indexOf("RECORD") < 0) {
				continue;
			}
			
			// Append is unsupported...
			if (t.indexOf("append") >= 0 ) {
				continue;
			}
			
			// Default to UDP.
			boolean isTcp = false;
			
			// Are we interleaved?
			boolean isInterleaved = false;
			
			// The interleaved channels to use if any were requested.
			int interleavedRtp = -1;
			int interleavedRtcp = -1;

			// The ports to use.
			int clientPortRtp = -1;
			int clientPortRtcp = -1;
			
			// Profile echoed back in the response.
			String echoProfile = "RTP/AVP";
			
			// Look inside.
			String[] tParams = t.split(";");
			for (String p : tParams) {
				
				// What flavour is the profile?
				if (p.startsWith("RTP/AVP")) {
					// Plain "RTP/AVP" and "RTP/AVP/UDP" leave isTcp false; the exact profile token
					// is kept so the reply echoes what the client sent.
					isTcp = p.indexOf("TCP") >= 0;
					echoProfile = p;
				}
				
				// Interleave ports...
				else if (p.startsWith("interleaved")) {
					
					isInterleaved = true;
					// With no '=' the index is -1 and the whole parameter is kept, so a bare
					// "interleaved" fails to parse, logs a warning and leaves the channel at -1.
					String v = p.substring(p.indexOf("=") + 1);
					
					// Get the RTP one.
					String c = v;
					// "interleaved=2-3" gives RTP channel 2 and RTCP channel 3; "interleaved=2"
					// gives RTP 2 and leaves RTCP at -1.
					if (c.indexOf('-') >= 0) {
						c = c.substring(0, c.indexOf('-'));
					}
					try {
						interleavedRtp = Integer.parseInt(c);
					}
					catch (NumberFormatException nfe) {
						LogUtility.warn(logger, fsmContext.sessionId, "Ignoring bad RTP interleaved channel ID: " + p);
					}
					
					// Get the RTCP one.
					c = v;
					if (c.indexOf('-') >= 0) {
						c = c.substring(c.indexOf('-')+1);
						try {
							interleavedRtcp = Integer.parseInt(c);
						}
						catch (NumberFormatException nfe) {
							LogUtility.warn(logger, fsmContext.sessionId, "Ignoring bad RTCP interleaved channel ID: " + p);
						}
					}
				}
				
				// Plain old UDP one.
				else if (p.startsWith("client_port")) {
					
					String v = p.substring(p.indexOf("=") + 1);
					
					// Get the RTP one.
					String c = v;
					// Same split as for interleaved: "client_port=5000-5001" gives RTP port 5000
					// and RTCP port 5001.
					if (c.indexOf('-') >= 0) {
						c = c.substring(0, c.indexOf('-'));
					}
					try {
						clientPortRtp = Integer.parseInt(c);
					}
					catch (NumberFormatException nfe) {
						LogUtility.warn(logger, fsmContext.sessionId, "Ignoring bad RTP port: " + p);
					}
					
					// Get the RTCP one.
					c = v;
					if (c.indexOf('-') >= 0) {
						c = c.substring(c.indexOf('-')+1);
						try {
							clientPortRtcp = Integer.parseInt(c);
						}
						catch (NumberFormatException nfe) {
							LogUtility.warn(logger, fsmContext.sessionId, "Ignoring bad RTCP port: " + p);
						}
					}
				}
			}
			
			// TCP must come with interleaving and UDP without it; plain "RTP/AVP" counts as UDP.
			if (!isTcp && isInterleaved || isTcp && !isInterleaved) {
				continue;
			}
			
			// RTCP unsupported...
			if (isInterleaved && interleavedRtcp >= 0 || !isInterleaved && clientPortRtcp >= 0) {
				continue;
			}
			
			// If UDP...
			if (!isTcp) {
				
				// A missing or unparsable client_port leaves -1, and zero is refused too, so only
				// a positive port gets a UDP stream.
				if (clientPortRtp <= 0) {
					continue;
				}
				
				// Make the stream.
				try {
					// A null stream or an SdpException from this block moves the loop on to the
					// next candidate transport.
					RtpAvpStream rtpAvpStream = rsContext.sdpHelper.getRtpAvpStream(mediaDescription);
					if (rtpAvpStream == null) {
						continue;
					}
					fsmContext.rtpUdpStreamVector.add(rtpAvpStream);
					
					// Move the port to the destination offset.
					int rtpPort = rsContext.sdpHelper.externaliseMediaPort(rtpAvpStream.getRtpSocketAddress().getPort());
					
					FullHttpResponse httpResponse = RtspUtility.getBaseResponse(httpRequest, RtspResponseStatuses.OK);
					// With echoProfile "RTP/AVP", client port 5000 and an externalised port of
					// 6000, the header reads "RTP/AVP;unicast;client_port=5000;server_port=6000".
					httpResponse.headers().add(RtspHeaderNames.TRANSPORT, echoProfile + ";unicast;client_port=" + clientPortRtp + ";server_port=" + rtpPort);
					httpResponse.headers().add(rsContext.rtspSessionHelper.getTrailingHeaders());
					httpResponse = RtspUtility.addNoContent(httpResponse);
					
					fsmContext.rtspResponse = httpResponse;
					return pass (httpRequest);
				}
				catch (SdpException se) {
				}
			}
			
			// If interleaved TCP...
			else if (isInterleaved) {

				// With no channel requested (-1) the allocator picks one, otherwise the requested
				// channel is asked for; a negative result means none was granted and the candidate
				// is skipped.
				int rtpChannelId = interleavedRtp <0
					? rsContext.rtspInterleavedChannelAllocator.get()
					: rsContext.rtspInterleavedChannelAllocator.get(interleavedRtp);
				if (rtpChannelId < 0) {
					continue;
				}
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Acquired interleaved RTP channel " + rtpChannelId);
				}
				
				// Make the stream.
				try {
					RtpAudioIpcStream rtpIpcStream = rsContext.sdpHelper.getRtpAudioIpcStream(mediaDescription);
					if (rtpIpcStream == null) {
						// The channel goes back to the allocator whenever no stream is built, here
						// and in the SdpException handler, so a skipped candidate keeps no
						// channel.
						rsContext.rtspInterleavedChannelAllocator.put(rtpChannelId);
						if (logger.isDebugEnabled()) {
							LogUtility.debug(logger, fsmContext.sessionId, "Released interleaved RTP channel " + rtpChannelId);
						}
						continue;
					}
					// Keyed by channel ID; ReleaseRtpPortsAction later returns these keys to the
					// allocator.
					fsmContext.rtpIpcStreamMap.put(rtpChannelId, rtpIpcStream);
					
					FullHttpResponse httpResponse = RtspUtility.getBaseResponse(httpRequest, RtspResponseStatuses.OK);
					// Only the RTP channel is named, for example "RTP/AVP/TCP;interleaved=0".
					httpResponse.headers().add(RtspHeaderNames.TRANSPORT, echoProfile + ";interleaved=" + rtpChannelId);
					httpResponse.headers().add(rsContext.rtspSessionHelper.getTrailingHeaders());
					httpResponse = RtspUtility.addNoContent(httpResponse);
					
					fsmContext.rtspResponse = httpResponse;
					return pass (httpRequest);
				}
				catch (SdpException se) {
					rsContext.rtspInterleavedChannelAllocator.put(rtpChannelId);
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, fsmContext.sessionId, "Released interleaved RTP channel " + rtpChannelId);
					}
				}
			}
		}
		
		// Reached only when every candidate was skipped; the client gets Unsupported Transport.
		LogUtility.error(logger, fsmContext.sessionId, "Transports are not supported");
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.UNSUPPORTED_TRANSPORT, rsContext.rtspSessionHelper.getTrailingHeaders());
		return fail (httpRequest);
	}

	@Override
	public FsmTransition onThrowable (Throwable t, FullHttpRequest httpRequest) {
		// An unexpected throwable becomes a 500 reply with the session's trailing headers and then
		// takes the fail path, which also sends the termination notice.
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR, rsContext.rtspSessionHelper.getTrailingHeaders());
		return fail (httpRequest);
	}
}
