/*
 * Runs the client side of an RTSP session whose media arrives interleaved on the control
 * connection, and turns that media into listener callbacks. startSession builds one context per
 * media description and sends a SETUP for a dummy stream. processResponse matches each answer to
 * the single outstanding request by CSeq, moves the phase from SETUP to UPDATE, and then sends the
 * queued per-stream requests one at a time through nextPending. processAnnounce can add streams or
 * switch them on and off during the session, and endSession waits for any outstanding request to
 * be answered before tearing the session down. A stream's index in streamContexts is its
 * interleaved channel id and the stream id passed to the listener.
 */
package com.dorlatro.api.media.rtsp;

import com.dorlatro.debug.HexDumpUtility;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.DataMediaFormat;
import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.CharsetUtil;

import java.time.Instant;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MediaRtspSession {
	private static Logger logger = LoggerFactory.getLogger(MediaRtspSession.class);
	
	private MediaRtspSessionContext sessionContext;
	private Vector<StreamContext> streamContexts;
	/**
	 * Index of the stream whose request is in flight during UPDATE, or -1 when nextPending found
	 * nothing; processResponse uses it to pick the context an answer belongs to.
	 */
	private int streamContextIdx;
	private String sessionId;
	/**
	 * Request awaiting its answer; while it is non-null no other tracked request is sent, so
	 * ANNOUNCE changes wait for the current exchange to finish.
	 */
	private FullHttpRequest lastHttpRequest;
	/**
	 * Time of the last send, used by processIdle to decide when a keep-alive is due.
	 */
	private Instant lastHttpRequestInstant;
	private Phase sessionPhase;
	/**
	 * Set when endSession is asked to stop while a request is still outstanding; processResponse
	 * finishes the shutdown once that request is answered.
	 */
	private boolean shutDown;
	private String logTag;

	/**
	 * SETUP waits for the dummy SETUP's answer, UPDATE works through per-stream requests, TEARDOWN
	 * waits for the session-wide TEARDOWN's answer, and COMPLETE ends the session.
	 */
	private enum Phase {SETUP, UPDATE, TEARDOWN, COMPLETE}
	
	/**
	 * Per-stream state at the same index as its media description; rtpSeqNo and rtpTime are seeded
	 * from the PLAY answer's RTP-Info and then advanced by each accepted packet, and
	 * pendingHttpRequest is the next request to send for this stream.
	 */
	private class StreamContext {
		public String controlUri = null;
		public boolean isActive = false;
		public long rtpSeqNo = 0;
		public long rtpTime = 0;
		
		public FullHttpRequest pendingHttpRequest = null;
		
		// late: behind the last packet by less than half the sequence space (more is a wrap)
		public boolean isLate(RtpPacket rtpPacket) {
			// Example: with rtpSeqNo 100, packet 98 gives 98 < 100 and a distance of 2, so it is
			// late; with rtpSeqNo 65530, packet 5 has a distance of 65525, which is at least
			// 0x8000, so it counts as a wrap and is accepted.
			return rtpPacket.getSequenceNumber() < rtpSeqNo && rtpSeqNo - rtpPacket.getSequenceNumber() < 0x8000;
		}
	}
	
	private class AudioStreamContext extends StreamContext {
		public AudioMediaFormat amf = null;
		/**
		 * Previous accepted packet, kept so a marked packet's gap can be measured from its
		 * timestamp.
		 */
		public RtpPacket lastRtpPacket = null;
	}
	
	private class DataStreamContext extends StreamContext {
		public DataMediaFormat dmf = null;
		/**
		 * Packets of the data unit currently being collected, flushed when the next marked packet
		 * arrives.
		 */
		public Queue<RtpPacket> rtpPacketQueue = new LinkedList<RtpPacket>();
	}
	
	/* logging */
	
	private String getLogTag() {
		// Cached on first success; while the remote address is unknown it stays null and is
		// retried on every call.
		if (logTag == null && sessionContext.sessionHelper.getRemoteAddress() != null)
			logTag = sessionContext.sessionHelper.getRemoteAddress().toString();
		return logTag;
	}
	
	/**
	 * Picks the format by context type. Every notify method catches Throwable so a failing
	 * listener cannot interrupt the request sequence or packet handling.
	 */
	private void notifyStartOfStream(int streamId, StreamContext sc) {
		try {
			if (sc instanceof AudioStreamContext) {
				AudioStreamContext asc = (AudioStreamContext) sc;
				sessionContext.listener.processStartOfStream(streamId, asc.rtpTime, asc.amf);
			}
			else if (sc instanceof DataStreamContext) {
				DataStreamContext dsc = (DataStreamContext) sc;
				sessionContext.listener.processStartOfStream(streamId, dsc.rtpTime, dsc.dmf);
			}
		}
		catch (Throwable t) {
			LogUtility.error(logger, getLogTag(), "Unexpected", t);
		}
	}
	
	private void notifyEndOfStream(int streamId) {
		try {
			sessionContext.listener.processEndOfStream(streamId);
		}
		catch (Throwable t) {
			LogUtility.error(logger, getLogTag(), "Unexpected", t);
		}
	}
	
	private void notifyStreamData(int streamId, long timePosition, long duration, byte[] data) {
		try {
			sessionContext.listener.processStreamData(streamId, timePosition, duration, data);
		}
		catch (Throwable t) {
			LogUtility.error(logger, getLogTag(), "Unexpected", t);
		}
	}
	
	/* stream processing */
	
	private void processSessionDescription(SessionDescription sd) throws SdpException {
		Vector<MediaDescription> mdVector = sd.getMediaDescriptions(true);
		for (int idx = 0; idx < mdVector.size(); ++idx) {
			MediaDescription md = mdVector.get(idx);
			// Contexts are matched to descriptions by position, so a later ANNOUNCE updates
			// existing streams and only descriptions beyond the current count create new contexts.
			StreamContext sc = (streamContexts.size() > idx ? streamContexts.get(idx) : null);
			if (sc == null) {
				// Audio is tried first, then data; a description with neither format still gets an
				// inactive context, so later indexes keep matching their interleaved channels.
				AudioMediaFormat amf = sessionContext.sdpHelper.getAudioMediaFormat(md);
				if (amf == null) {
					DataMediaFormat dmf = sessionContext.sdpHelper.getDataMediaFormat(md);
					DataStreamContext dsc = new DataStreamContext();
					if (dmf == null)
						dsc.isActive = false;
					else {
						dsc.dmf = dmf;
						dsc.isActive = !sessionContext.sdpHelper.isStreamInactive(md);
					}
					sc = dsc;
				}
				else {
					AudioStreamContext asc = new AudioStreamContext();
					asc.amf = amf;
					asc.isActive = !sessionContext.sdpHelper.isStreamInactive(md);
					sc = asc;
				}
				if (!sc.isActive)
					LogUtility.warn(logger, getLogTag(), "Ignoring stream with unsupported format\n" + md.toString());
				sc.controlUri = sessionContext.sdpHelper.getStreamControl(md);
				if (sc.controlUri == null) {
					LogUtility.warn(logger, getLogTag(), "Ignoring stream without media control\n" + md.toString());
					sc.isActive = false;
				}
				// sc is null only when idx equals the current size, so this appends and keeps the
				// index equal to the channel id.
				streamContexts.add(idx, sc);
				if (sc.isActive)
					sc.pendingHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, sc.controlUri);
			}
			else {
				// For a known stream only a change of state queues a request: active-to-inactive
				// queues TEARDOWN, and inactive-to-active queues SETUP when the stream has a
				// control URI and, for data, a format. Either replaces any request already pending
				// for that stream.
				boolean isInactive = sessionContext.sdpHelper.isStreamInactive(md);
				if (sc.isActive && isInactive)
					sc.pendingHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.TEARDOWN, sc.controlUri);
				else if (!sc.isActive && !isInactive && sc.controlUri != null
						&& !(sc instanceof DataStreamContext && ((DataStreamContext) sc).dmf == null))
					sc.pendingHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, sc.controlUri);
			}
		}
	}
	
	/**
	 * Sends the request of the lowest-index stream that has one pending and records it as
	 * outstanding. The stream's pending request is replaced or cleared only when processResponse
	 * handles the answer. If nothing is pending, nothing is sent and lastHttpRequest keeps its
	 * value, so callers clear it first.
	 */
	private void nextPending() {
		streamContextIdx = -1;
		for (int idx = 0; idx < streamContexts.size(); ++idx) {
			StreamContext sc = streamContexts.get(idx);
			if (sc.pendingHttpRequest == null)
				continue;
			streamContextIdx = idx;
			sc.pendingHttpRequest.headers().add(RtspHeaderNames.CSEQ, sessionContext.sessionHelper.getNextSeqNo());
			sc.pendingHttpRequest.headers().add(RtspHeaderNames.SESSION, getSessionId());
			if (sc.pendingHttpRequest.method().equals(RtspMethods.SETUP))
				sc.pendingHttpRequest.headers().add(RtspHeaderNames.TRANSPORT, "RTP/AVP/TCP;interleaved=" + idx);
			else if (sc.pendingHttpRequest.method().equals(RtspMethods.PLAY))
				sc.pendingHttpRequest.headers().add(RtspHeaderNames.RANGE, "ntp=now-");
			else if (sc.pendingHttpRequest.method().equals(RtspMethods.TEARDOWN)) {}
			// CSeq comes from the helper's counter, so processResponse can tell this request's
			// answer from other traffic.
			sc.pendingHttpRequest.headers().add(sessionContext.sessionHelper.getTrailingHeaders());
			sc.pendingHttpRequest.headers().add(RtspHeaderNames.CONTENT_LENGTH, "0");
			lastHttpRequest = sc.pendingHttpRequest;
			sessionContext.sessionHelper.send(lastHttpRequest);
			lastHttpRequestInstant = Instant.now();
			break;
		}
	}
	
	public MediaRtspSession(MediaRtspSessionContext sessionContext) {
		this.sessionContext = sessionContext;
		this.streamContexts = new Vector<StreamContext>();
		this.streamContextIdx = -1;
		this.sessionId = null;
		this.lastHttpRequest = null;
		// Starts the idle timer at creation, so the first keep-alive can't come sooner than 45
		// seconds after this point.
		this.lastHttpRequestInstant = Instant.now();
		this.sessionPhase = Phase.SETUP;
		this.shutDown = false;
		this.logTag = null;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public boolean isSessonComplete() {
		return (sessionPhase == Phase.COMPLETE);
	}
	
	/**
	 * Opens the session; expected once, before any other call. If the description can't be parsed,
	 * no streams are kept and only the dummy SETUP goes out.
	 */
	public void startSession() {
		sessionId = sessionContext.sessionHelper.getSessionId();
		try {
			processSessionDescription(sessionContext.sessionDescription);
		} catch (SdpException e) {
			LogUtility.warn(logger, getLogTag(), "Cannot parse stream description", e);
			streamContexts.clear(); // start out with dummy stream
		}
		
		// we start the session with a dummy stream, e.g. to trigger an ANNOUNCE from the server
		final int dummyStreamId = 127;
		// Channel 127 is used only for this request; interleaved data on it is dropped unless more
		// than 127 streams exist.
		lastHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, sessionContext.streamsUri.toString() + "/" + dummyStreamId);
		lastHttpRequest.headers().add(RtspHeaderNames.CSEQ, sessionContext.sessionHelper.getNextSeqNo());
		lastHttpRequest.headers().add(RtspHeaderNames.SESSION, getSessionId());
		lastHttpRequest.headers().add(RtspHeaderNames.TRANSPORT, "RTP/AVP/TCP;interleaved=" + dummyStreamId);
		lastHttpRequest.headers().add(sessionContext.sessionHelper.getTrailingHeaders());
		lastHttpRequest.headers().add(RtspHeaderNames.CONTENT_LENGTH, "0");
		sessionContext.sessionHelper.send(lastHttpRequest);
		lastHttpRequestInstant = Instant.now();
	}
	
	/**
	 * With isTerminated the session ends at once without a request. Otherwise the TEARDOWN is
	 * deferred while a request is outstanding, or else sent now for the whole session URI.
	 */
	public void endSession(boolean isTerminated) {
		if (isTerminated)
			sessionPhase = Phase.COMPLETE;
		else {
			if (lastHttpRequest != null)
				shutDown = true;
			else {
				lastHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.TEARDOWN, sessionContext.streamsUri.toString());
				lastHttpRequest.headers().add(RtspHeaderNames.CSEQ, sessionContext.sessionHelper.getNextSeqNo());
				lastHttpRequest.headers().add(RtspHeaderNames.SESSION, getSessionId());
				lastHttpRequest.headers().add(sessionContext.sessionHelper.getTrailingHeaders());
				lastHttpRequest.headers().add(RtspHeaderNames.CONTENT_LENGTH, "0");
				sessionContext.sessionHelper.send(lastHttpRequest);
				lastHttpRequestInstant = Instant.now();
				sessionPhase = Phase.TEARDOWN;
			}
		}
		// When deferred, streams stay untouched until the outstanding answer arrives and this
		// method runs again. Otherwise active streams get their end notification and pending
		// requests are dropped, so nextPending has nothing left to send.
		if (!shutDown) {
			for (int idx = 0; idx < streamContexts.size(); ++idx) {
				StreamContext sc = streamContexts.get(idx);
				if (sc.isActive)
					notifyEndOfStream(idx);
				sc.isActive = false;
				sc.pendingHttpRequest = null;
			}
		}
	}
	
	/**
	 * Sends a GET_PARAMETER keep-alive in UPDATE once 45 seconds have passed since the last send:
	 * with the last send at t=0, a call at t=44 returns and a call at t=46 sends. It isn't stored
	 * in lastHttpRequest, so its answer fails the CSeq match and is ignored.
	 */
	public void processIdle() {
		if (sessionPhase != Phase.UPDATE)
			return;
		if (Instant.now().minusSeconds(45).isBefore(lastHttpRequestInstant))
			return;
		FullHttpRequest httpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.GET_PARAMETER, sessionContext.streamsUri.toString());
		httpRequest.headers().add(RtspHeaderNames.CSEQ, sessionContext.sessionHelper.getNextSeqNo());
		httpRequest.headers().add(RtspHeaderNames.SESSION, getSessionId());
		httpRequest.headers().add(sessionContext.sessionHelper.getTrailingHeaders());
		httpRequest.headers().add(RtspHeaderNames.CONTENT_LENGTH, "0");
		sessionContext.sessionHelper.send(httpRequest);
		lastHttpRequestInstant = Instant.now();
	}
	
	/**
	 * Always answers OK, whatever the body holds. Only an application/sdp body is processed, and
	 * the stored description is replaced only after it parses.
	 */
	public FullHttpResponse processAnnounce(FullHttpRequest httpRequest) {
		HttpHeaders httpHeaders = httpRequest.headers();
		FullHttpResponse httpResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.OK, sessionContext.sessionHelper.getTrailingHeaders());
		ByteBuf cb = httpRequest.content();
		if (!cb.isReadable())
			LogUtility.warn(logger, getLogTag(), "ANNOUNCE without stream description, ignoring");
		else {
			String ct = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);
			if ("application/sdp".equals(ct)) {
				try {
					SessionDescription sd = sessionContext.sdpHelper.getSessionDescription(cb.toString(CharsetUtil.US_ASCII));
					processSessionDescription(sd);
					sessionContext.sessionDescription = sd;
					// While a request is outstanding, the new pending requests are sent by the
					// nextPending that follows its answer.
					if (lastHttpRequest == null)
						nextPending(); // we accept sequential processing
				}
				catch (SdpException e) {
					LogUtility.error(logger, getLogTag(), "ANNOUNCE with bad stream description", e);
				}
			}
			else
				LogUtility.error(logger, getLogTag(), "ANNOUNCE with unsupported stream description: " + ct);
		}
		return httpResponse;
	}
	
	public FullHttpRequest processResponse(FullHttpResponse httpResponse) {
		// Every state change below is driven only by the answer to lastHttpRequest.
		if (lastHttpRequest == null || !lastHttpRequest.headers().get(RtspHeaderNames.CSEQ).equals(httpResponse.headers().get(RtspHeaderNames.CSEQ)))
			return null; // not the pending request's answer, e.g. a keep-alive's
		if (shutDown) {
			// a shutdown was deferred until the outstanding request was answered
			lastHttpRequest = null;
			shutDown = false;
			endSession(false);
			return null;
		}
		switch (sessionPhase) {
		case SETUP:
			// A failed dummy SETUP ends the session only if no stream was found active; otherwise
			// the stream requests still go out.
			if (!httpResponse.status().equals(RtspResponseStatuses.OK)) {
				boolean hasActiveStream = false;
				for (StreamContext sc : streamContexts) {
					hasActiveStream = sc.isActive;
					if (hasActiveStream)
						break;
				}
				if (!hasActiveStream) {
					LogUtility.warn(logger, getLogTag(), "SETUP failed for dummy stream: " + httpResponse.status());
					sessionPhase = Phase.COMPLETE;
					break;
				}
			}
			// proceed regardless of response, may be shut down later
			// if not acceptable
			lastHttpRequest = null;
			sessionPhase = Phase.UPDATE;
			nextPending();
			break;
		case UPDATE:
			boolean isOk = httpResponse.status().equals(RtspResponseStatuses.OK);
			StreamContext sc = streamContexts.get(streamContextIdx);
			// A successful SETUP queues PLAY for the same stream, so each stream goes through
			// SETUP then PLAY before the next stream's request is sent.
			if (lastHttpRequest.method().equals(RtspMethods.SETUP)) {
				sc.isActive = isOk;
				if (isOk)
					sc.pendingHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.PLAY, sc.controlUri);
				else {
					LogUtility.warn(logger, getLogTag(), "SETUP failed for " + sc.controlUri + ": " + httpResponse.status());
					sc.pendingHttpRequest = null;
				}
			}
			else if (lastHttpRequest.method().equals(RtspMethods.PLAY)) {
				sc.isActive = isOk;
				if (isOk) {
					String rtpInfoHeader = httpResponse.headers().get(RtspHeaderNames.RTP_INFO);
					// Example: "url=x;seq=4512;rtptime=90000" splits into three parts, giving
					// rtpSeqNo 4512 and rtpTime 90000; a value that fails to parse resets its
					// field to 0.
					String[] rtpinfo = (rtpInfoHeader != null ? rtpInfoHeader.split(";") : new String[0]);
					for (String i : rtpinfo) {
						if (i.startsWith("seq=")) {
							try {
								sc.rtpSeqNo = Long.parseLong(i.substring(4));
							} catch (NumberFormatException e) {
								LogUtility.warn(logger, getLogTag(), "Cannot extract RTP seq from: " + rtpinfo);
								sc.rtpSeqNo = 0;
							}
						}
						else if (i.startsWith("rtptime=")) {
							try {
								sc.rtpTime = Long.parseLong(i.substring(8));
							} catch (NumberFormatException e) {
								LogUtility.warn(logger, getLogTag(), "Cannot extract RTP rtptime from: " + rtpinfo);
								sc.rtpTime = 0;
							}
						}
					}
					// The start position reported is the rtpTime just taken from RTP-Info.
					notifyStartOfStream(streamContextIdx, sc);
					sc.pendingHttpRequest = null;
				}
				else {
					LogUtility.warn(logger, getLogTag(), "PLAY failed for " + sc.controlUri + ": " + httpResponse.status());
					// A failed PLAY queues a TEARDOWN for the stream, releasing what its SETUP
					// created.
					sc.pendingHttpRequest = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.TEARDOWN, sc.controlUri);
				}
			}
			else if (lastHttpRequest.method().equals(RtspMethods.TEARDOWN)) {
				if (sc.isActive)
					notifyEndOfStream(streamContextIdx);
				sc.isActive = false;
				sc.pendingHttpRequest = null;
				if (!isOk)
					LogUtility.warn(logger, getLogTag(), "TEARDOWN failed for " + sc.controlUri + ": " + httpResponse.status());
			}
			lastHttpRequest = null;
			// Sends the next stream's pending request, if any; with none left, the session waits
			// with no request outstanding.
			nextPending();
			break;
		// Any matching answer ends the session, whatever its status.
		case TEARDOWN:
			// session should autostop on first TEARDOWN, let's move to complete only
			lastHttpRequest = null;
			sessionPhase = Phase.COMPLETE;
			break;
		}
		return null;
	}
	
	/**
	 * Needs a non-empty queue, because the timestamp comes from its head. Example: payloads of 3
	 * and 5 bytes give an 8-byte array; with rtpTime 1000 and a head timestamp of 160 it is
	 * reported at 1160 with duration 0.
	 */
	private void processRtpPacketQueue(int channelId, DataStreamContext dsc) {
		// concatenate the queued payloads and timestamp them by the first packet
		int byteCnt = 0;
		for (RtpPacket p : dsc.rtpPacketQueue)
			byteCnt += p.getPayload().length;
		byte[] dataBytes = new byte[byteCnt];
		int byteIdx = 0;
		for (RtpPacket p : dsc.rtpPacketQueue) {
			System.arraycopy(p.getPayload(), 0, dataBytes, byteIdx, p.getPayload().length);
			byteIdx += p.getPayload().length;
		}
		long timeStamp = dsc.rtpTime + dsc.rtpPacketQueue.peek().getTimeStamp();
		notifyStreamData(channelId, timeStamp, 0, dataBytes);
		dsc.rtpPacketQueue.clear();
	}
	
	public void processInterleaved(int channelId, byte[] packetBytes) {
		// channelId is the index assigned in SETUP's interleaved Transport value; any other
		// channel, including the dummy's 127, falls outside the list.
		if (channelId < 0 || channelId >= streamContexts.size()) {
			LogUtility.warn(logger, getLogTag(), "Ignoring interleaved with bad channel ID " + channelId);
			return;
		}
		StreamContext sc = streamContexts.get(channelId);
		if (sc instanceof AudioStreamContext) {
			AudioStreamContext asc = (AudioStreamContext) sc;
			try {
				RtpPacket rtpPacket = new RtpPacket(packetBytes);
				if (asc.isLate(rtpPacket)) {
					LogUtility.warn(logger, getLogTag(), "Ignoring late RTP packet\n" + HexDumpUtility.format(packetBytes, 0));
					return;
				}
				long payloadDuration = RtpMediaFormatUtility.getPayloadDuration(rtpPacket);
				// in initial packet, we use plain RTP time here
				long timeStamp = asc.rtpTime;
				// each lost packet costs us (roughly) the duration in shifting
				// the position in the media result stream
				long seqNoGap = (rtpPacket.getSequenceNumber() - asc.rtpSeqNo) & 0xFFFF;
				// Example: with rtpSeqNo 10 and packet 13 the gap is 3, so two lost packets shift
				// the position by 2 durations; with rtpSeqNo 65535 and packet 1 the mask gives 2,
				// one lost packet across the wrap.
				if (seqNoGap > 1)
					timeStamp += (seqNoGap - 1) * payloadDuration;
				// for marked packets, we account for conversion errors in the
				// timestamp difference plus extraordinary gaps (silence at the
				// beginning or ending of a clip)
				if (asc.lastRtpPacket != null && rtpPacket.isMark()) {
					timeStamp += RtpMediaFormatUtility.getGapDuration(asc.lastRtpPacket.getTimeStamp(), rtpPacket);
				}
				notifyStreamData(channelId, timeStamp, payloadDuration, rtpPacket.getPayload());
				asc.rtpSeqNo = rtpPacket.getSequenceNumber();
				// The next packet's default position is where this payload ends, so consecutive
				// packets follow one another without gaps.
				asc.rtpTime = timeStamp + payloadDuration;
				asc.lastRtpPacket = rtpPacket;
			} catch (RtpException e) {
				LogUtility.error(logger, getLogTag(), "Cannot reconsruct RTP packet\n" + HexDumpUtility.format(packetBytes, 0), e);
			}
		}
		else if (sc instanceof DataStreamContext) {
			DataStreamContext dsc = (DataStreamContext) sc;
			try {
				RtpPacket rtpPacket = new RtpPacket(packetBytes);
				if (dsc.isLate(rtpPacket)) {
					LogUtility.warn(logger, getLogTag(), "Ignoring late RTP packet\n" + HexDumpUtility.format(packetBytes, 0));
					return;
				}
				// A marked packet starts a new unit: the collected unit is reported first, so the
				// last unit goes out only when the next marked packet arrives.
				if (rtpPacket.isMark()) {
					if (!dsc.rtpPacketQueue.isEmpty())
						processRtpPacketQueue(channelId, dsc);
					dsc.rtpPacketQueue.add(rtpPacket);
				}
				else if (rtpPacket.getPayload() == null || rtpPacket.getPayload().length < 0)
					processRtpPacketQueue(channelId, dsc);
				else
					dsc.rtpPacketQueue.add(rtpPacket);
				// Recorded only for the late-packet check; data streams don't use it to detect
				// gaps.
				dsc.rtpSeqNo = rtpPacket.getSequenceNumber();
			} catch (RtpException e) {
				LogUtility.error(logger, getLogTag(), "Cannot reconsruct RTP packet\n" + HexDumpUtility.format(packetBytes, 0), e);
			}
		}
	}
	
}
