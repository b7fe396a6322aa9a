/*
 * Turns the RTP packets and named events of one AVP call into a session on the session IPC topic.
 * The first packet builds session metadata with two participants from its source and destination
 * sockets, opens a route, and sends ANNOUNCEMENT then START. Audio and event IPC streams are
 * created lazily per RTP stream id when that id first carries data, and each successful start
 * takes the next IPC stream id. Every started stream is added as a provider to a media message
 * sequencer, which is rebuilt when a stream is added and drained after each packet batch. Ending
 * stops all streams at the latest audio stream time, flushes all queued media messages, sends END
 * with the final metadata, closes the route and resets the object.
 */
package com.dorlatro.appliance.rtpms.sm.avp;

import com.dorlatro.appliance.ipc.DataStreamTimeProvider;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpTelephoneEventIpcStream;
import com.dorlatro.appliance.rtpms.sm.RtpSession;
import com.dorlatro.appliance.rtpms.sm.RtpSessionContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.rtp.RtpMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.RtpPacketHeader;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvpRtpSession implements RtpSession {
	private static Logger logger = LoggerFactory.getLogger(AvpRtpSession.class);
	private RtpSessionContext rsContext;
	/**
	 * Non-null exactly while a session is in progress; startSession, endSession, processPacket,
	 * processEvents and isProcessingComplete all test it.
	 */
	private SessionMetaData sessionMetaData;
	/**
	 * Starts at 1 after reset and advances only after a stream starts successfully, so a failed
	 * start does not use up an id.
	 */
	private int nextIpcStreamId;
	/**
	 * Keyed by the caller's RTP stream id, not by the IPC stream id.
	 */
	private Map<Long, RtpAudioIpcStream> audioStreamMap;
	private Map<Long, RtpTelephoneEventIpcStream> eventStreamMap;
	/**
	 * Shared by every event stream and by endIpcSession, so event timing and the session end time
	 * follow the audio streams.
	 */
	private DataStreamTimeProvider streamTimeProvider;
	private MediaIpcMessageSequencer mediaMessageSequencer;
	/**
	 * Holds every started stream in start order; the sequencer is built from this vector.
	 */
	private Vector<MediaIpcMessageProvider> mediaMessageProviderVector;
	
	/**
	 * Reports the largest getStreamTime over all audio streams, or 0 when there are none; e.g.
	 * streams at 1000 and 1200 give 1200. Callers treat 0 as "no audio time yet" and fall back to
	 * the session start time.
	 */
	class EventStreamTimeProvider implements DataStreamTimeProvider {

		@Override
		public long getStreamTime() {
			long streamTime = 0;
			
			Set<Long> streamIdSet = audioStreamMap.keySet();
			
			for (Long streamId: streamIdSet) {
				RtpAudioIpcStream audioStream = audioStreamMap.get(streamId);
				streamTime = streamTime < audioStream.getStreamTime() ?
						audioStream.getStreamTime() : streamTime;
			}
			
			return streamTime;
		}
		
	}
	
	/**
	 * A new sequencer is built each time a stream is added, so every provider in the vector is
	 * included.
	 */
	private MediaIpcMessageSequencer createMediaMessageSequencer() {
		return new MediaIpcMessageSequencer(mediaMessageProviderVector, 100, 500);
	}
	
	private SessionMetaData getSessionMetaData(RtpPacket rtpPacket) {
		// The RTP header timestamp is taken as epoch milliseconds by Date; this value is the
		// ANNOUNCEMENT and START timestamp and the lower bound for stream start times.
		Date startDateTime = new Date(rtpPacket.getPacketHeader().getTimeStamp());
		SessionMetaData smd = new SessionMetaData();
		// A random id means each call gets its own session id, even between the same endpoints.
		smd.setSessionId(UUID.randomUUID().toString());
		smd.setStartDateTime(startDateTime);
		smd.setUnicast(Boolean.TRUE);
		smd.setMulticast(Boolean.FALSE);
		smd.setBroadcast(Boolean.FALSE);
		smd.setEmergency(Boolean.FALSE);
		
		RtpPacketHeader rtpHeader = rtpPacket.getPacketHeader();
		// Addresses are written as "host:port" and reused as the display name.
		String fromAddress = rtpHeader.getFromSocketAddress().
				getAddress().getHostAddress() + ":" + 
				rtpHeader.getFromSocketAddress().getPort();
		String toAddress = rtpHeader.getToSocketAddress().
				getAddress().getHostAddress() + ":" +
				rtpHeader.getToSocketAddress().getPort();
		
		List<Participant> participants = new ArrayList<Participant>();

		Participant fromParticipant = new Participant();
		fromParticipant.setJoinDateTime(startDateTime);
		fromParticipant.setAddress(fromAddress);
		fromParticipant.setDisplayName(fromAddress);
		// The packet's sender is marked as originator; neither participant is asserted.
		fromParticipant.setOriginator(Boolean.TRUE);
		fromParticipant.setAsserted(Boolean.FALSE);
		participants.add(fromParticipant);
		
		Participant toParticipant = new Participant();
		toParticipant.setJoinDateTime(startDateTime);
		toParticipant.setAddress(toAddress);
		toParticipant.setDisplayName(toAddress);
		toParticipant.setOriginator(Boolean.FALSE);
		toParticipant.setAsserted(Boolean.FALSE);
		participants.add(toParticipant);
		
		if (!participants.isEmpty()) {
			smd.setParticipants(participants);
		}
		
		return smd;
	}

	private void startIpcSession(RtpPacket rtpPacket) {
		sessionMetaData = getSessionMetaData(rtpPacket);
		
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), 
				"Starting AVP RTP session on RTP packet: ssrc=" +
					rtpPacket.getSsrcIdentifier() +
					", seqno=" + 
					rtpPacket.getSequenceNumber());
		}
		
		// start the session topic sequencer
		rsContext.sessionTopicSeqNoGenerator.
				startSequence(sessionMetaData.getSessionId());
		
		// send the announcement IPC message		
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		// The topic sequence for this session id is started just above, before the first
		// getNextSeqNo call.
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.
				getNextSeqNo(sessionMetaData.getSessionId());
		ipcMsg.sessionId = sessionMetaData.getSessionId();
		ipcMsg.timeStamp = sessionMetaData.getStartDateTime().getTime();

		try {
			ipcMsg.messagePayload = 
					SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
		} catch (JAXBException e) {
			LogUtility.error(logger, 
					sessionMetaData.getSessionId(), 
					"Cannot create IPC payload", e);
			// On serialization failure the sequence is ended and the metadata cleared before any
			// route is opened, so the session reports processing complete and nothing is left to
			// close.
			rsContext.sessionTopicSeqNoGenerator.
					endSequence(sessionMetaData.getSessionId());
			sessionMetaData = null;
			return;
		}	

		
		// The route must be opened before the first route call.
		rsContext.sessionTopicSender.openRoute(sessionMetaData.getSessionId());
		
		rsContext.sessionTopicSender.route(
				ipcMsg, sessionMetaData.getSessionId());

		// send the start IPC message		
		ipcMsg = new SessionIpcMessage();
		// START carries no payload and reuses the start timestamp.
		ipcMsg.messageType = SessionIpcMessageType.START;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.
				getNextSeqNo(sessionMetaData.getSessionId());
		ipcMsg.sessionId = sessionMetaData.getSessionId();
		ipcMsg.timeStamp = sessionMetaData.getStartDateTime().getTime();
		rsContext.sessionTopicSender.route(
				ipcMsg, sessionMetaData.getSessionId());

		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Session active");
		}
	}
	
	private void endIpcSession(boolean isTerminated) {
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), 
				"Ending AVP RTP session ...");
		}
		
		// End time is the latest audio stream time; when no audio stream has a time it falls back
		// to the start time, giving a duration of 0.
		long streamEndTime = streamTimeProvider.getStreamTime();
		streamEndTime = streamEndTime > 0 ?
				streamEndTime : 
				sessionMetaData.getStartDateTime().getTime();
		
		Set<Long> streamIdSet = audioStreamMap.keySet();
		
		for (Long streamId: streamIdSet) {
			RtpAudioIpcStream audioStream = audioStreamMap.get(streamId);
			// Streams are stopped before the flush below, so their final messages are included in
			// getAll.
			audioStream.stop(streamEndTime);
		}

		streamIdSet = eventStreamMap.keySet();
		
		for (Long streamId: streamIdSet) {
			RtpTelephoneEventIpcStream eventStream = eventStreamMap.get(streamId);
			eventStream.stop(streamEndTime);
		}
		
		// Drains every queued media message so that END follows all media on the route.
		sendMediaIpcMessages(true);
		
		Date sessionEndTime = new Date(streamEndTime);
		sessionMetaData.setEndDateTime(sessionEndTime);
		// Duration in ms; e.g. start 1000 and end 61000 give 60000.
		sessionMetaData.setDuration(sessionEndTime.getTime() - 
				sessionMetaData.getStartDateTime().getTime());
		sessionMetaData.setEndReason(isTerminated ? SessionEndReason.TERMINATED : SessionEndReason.NORMAL);
		
		for (Participant p: sessionMetaData.getParticipants()) {
			// A participant that already has a leave time keeps it; all others leave at the
			// session end.
			if (p.getLeaveDateTime() != null) {
				continue;
			}
			p.setLeaveDateTime(sessionEndTime);
			p.setDuration(sessionEndTime.getTime() - 
					p.getJoinDateTime().getTime());
		}
		
		// send the end IPC message		
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.END;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.
				getNextSeqNo(sessionMetaData.getSessionId());
		ipcMsg.sessionId = sessionMetaData.getSessionId();
		ipcMsg.timeStamp = sessionMetaData.getEndDateTime().getTime();

		try {
			ipcMsg.messagePayload = 
					SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
		} catch (JAXBException e) {
			// END is still sent with no payload set, so the route and the sequence are closed
			// either way.
			LogUtility.error(logger, 
					sessionMetaData.getSessionId(), 
					"Cannot create IPC payload", e);
		}
		
		rsContext.sessionTopicSender.route(
				ipcMsg, sessionMetaData.getSessionId());
		// closeRoute and endSequence come only after END has been routed.
		rsContext.sessionTopicSender.closeRoute(sessionMetaData.getSessionId());
		rsContext.sessionTopicSeqNoGenerator.
				endSequence(sessionMetaData.getSessionId());

		
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), 
				"Session completed");
		}
		
		// Clearing the metadata makes isProcessingComplete true and readies the object for a new
		// session.
		reset();
	}
	
	private RtpAudioIpcStream startIpcAudioStream(
			long rtpStreamId, RtpPacket rtpPacket) {
		AudioMediaFormat amf = 
				RtpMediaFormatUtility.getAudioMediaFormat(rtpPacket);
		
		// Nothing is registered, so the next packet on this RTP stream tries again.
		if (amf == null) {
			LogUtility.warn(logger, 
					sessionMetaData.getSessionId(), 
					"Dumping RTP packet with unsupported payload type: " + 
							rtpPacket.getPayloadType());
			return null;
		}		
		
		MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
		ipcContext.sessionTopicSender = rsContext.sessionTopicSender;
		ipcContext.sessionTopicSeqNoGenerator = 
				rsContext.sessionTopicSeqNoGenerator;
		
		RtpAudioIpcStream audioStream = 
				new RtpAudioIpcStream(ipcContext, amf);
		
		try {
			long streamStartTime = rtpPacket.getPacketHeader().getTimeStamp();
			// Clamps the stream start to the session start; e.g. session start 5000 and packet
			// time 4980 give a start of 5000 and log "20ms".
			if (streamStartTime < sessionMetaData.getStartDateTime().getTime()) {
				if (logger.isDebugEnabled()) {
					long timeDiff = 
							sessionMetaData.getStartDateTime().getTime() -
							streamStartTime;
					
					LogUtility.debug(logger, 
						sessionMetaData.getSessionId(), 
						"Moving start time for new IPC stream by " + timeDiff + "ms");
				}
				
				streamStartTime = sessionMetaData.getStartDateTime().getTime();
			}
			audioStream.start(
					sessionMetaData.getSessionId(), 
					nextIpcStreamId,
					streamStartTime);
		} catch (IOException e) {
			LogUtility.error(logger, 
					sessionMetaData.getSessionId(), 
					"Cannot start audio IPC stream", 
					e);
			// Nothing is registered and the IPC stream id is not consumed.
			return null;
		}
		
		// Register, advance the id and rebuild the sequencer only after a successful start.
		audioStreamMap.put(rtpStreamId, audioStream);
		nextIpcStreamId += 1;
		mediaMessageProviderVector.add(audioStream);
		mediaMessageSequencer = createMediaMessageSequencer();
		
		return audioStream;
	}
	
	private RtpTelephoneEventIpcStream startIpcEventStream(long rtpStreamId) {
		MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
		ipcContext.sessionTopicSender = rsContext.sessionTopicSender;
		ipcContext.sessionTopicSeqNoGenerator = 
				rsContext.sessionTopicSeqNoGenerator;
		
		// The event stream gets the shared time provider, so its time follows the audio streams.
		RtpTelephoneEventIpcStream eventStream = 
				new RtpTelephoneEventIpcStream(ipcContext, streamTimeProvider);
		
		try {
			// Starts at the latest audio time, or at the session start when no audio stream has a
			// time yet.
			long streamStartTime = streamTimeProvider.getStreamTime();
			streamStartTime = streamStartTime > 0 ? streamStartTime :
					sessionMetaData.getStartDateTime().getTime();
			
			eventStream.start(
					sessionMetaData.getSessionId(), 
					nextIpcStreamId,
					streamStartTime);
		} catch (IOException e) {
			LogUtility.error(logger, 
					sessionMetaData.getSessionId(), 
					"Cannot start event IPC stream", 
					e);
			return null;
		}
		
		eventStreamMap.put(rtpStreamId, eventStream);
		nextIpcStreamId += 1;
		mediaMessageProviderVector.add(eventStream);
		mediaMessageSequencer = createMediaMessageSequencer();
		
		return eventStream;
	}

	private void sendMediaIpcMessages(boolean allIpcMsgs) {
		// Null until the first stream starts, so there is nothing to send before then.
		if (mediaMessageSequencer == null) {
			return;
		}
		
		// true drains everything (used when ending); false takes only the next batch (after each
		// packet batch).
		List<MediaIpcMessage> ipcMsgList = allIpcMsgs ?
				mediaMessageSequencer.getAll() :
				mediaMessageSequencer.getNext();

		for (MediaIpcMessage ipcMsg: ipcMsgList) {
			rsContext.sessionTopicSender.route(
					ipcMsg, sessionMetaData.getSessionId());
		}
	}
	
	private void reset() {
		sessionMetaData = null;
		nextIpcStreamId = 1;
		audioStreamMap = new Hashtable<Long,RtpAudioIpcStream>();
		eventStreamMap = new Hashtable<Long,RtpTelephoneEventIpcStream>();
		// A fresh provider, map and vector leave no stream from the previous session reachable.
		streamTimeProvider = new EventStreamTimeProvider();
		mediaMessageSequencer = null;
		mediaMessageProviderVector = 
				new Vector<MediaIpcMessageProvider>();
	}

	public AvpRtpSession(RtpSessionContext rsContext) {
		this.rsContext = rsContext;
		reset();
	}
	
	@Override
	public String getSessionId() {
		// An empty string stands for "no session in progress".
		return sessionMetaData == null  ? "" : sessionMetaData.getSessionId();
	}


	@Override
	public void startSession(long rtpStreamId, RtpPacket rtpPacket) {
		// A second start during a session is ignored.
		if (sessionMetaData != null) {
			return;
		}
		
		// start IPC session
		startIpcSession(rtpPacket);
		
		// we will start the individual streams IPC streams lazily
		// to enable them receive the correct start times
	}

	@Override
	public void endSession(boolean isTerminated) {
		if (sessionMetaData == null) {
			return;
		}
		
		// end IPC session
		endIpcSession(isTerminated);
	}


	@Override
	public boolean isProcessingComplete() {
		// True if the session was never started, failed to start, or has ended.
		return sessionMetaData == null;
	}


	@Override
	public void onPreProcessPackets() {
		// we do nothing here at the moment
	}


	@Override
	public void onPostProcessPackets() {
		sendMediaIpcMessages(false);
	}


	@Override
	public void processPacket(long rtpStreamId, RtpPacket rtpPacket) {
		// startSession must have succeeded before any packet is handled.
		if (sessionMetaData == null) {
			throw new IllegalStateException(
					"Not available if session is not in progress");
		}
		
		RtpAudioIpcStream audioStream = audioStreamMap.get(rtpStreamId);
		
		// lazily activate 
		if (audioStream == null && rtpPacket != null) {
			audioStream = startIpcAudioStream(rtpStreamId, rtpPacket);
		}
		
		if (audioStream != null) {
			audioStream.handleRtpPacket(rtpPacket);
		} 
		else {
			// The stream could not be started, so this packet is dropped.
			if (rtpPacket != null) {
				LogUtility.warn(logger, 
						sessionMetaData.getSessionId(), 
						"Dumping RTP packet with unsupported payload type: " + 
								rtpPacket.getPayloadType());
			}
		}
	}


	@Override
	public void processEvents(
			long rtpStreamId, List<RtpNamedEvent> rtpEventList) {
		if (sessionMetaData == null) {
			throw new IllegalStateException(
					"Not available if session is not in progress");
		}
		
		Long key = Long.valueOf(rtpStreamId);
		RtpTelephoneEventIpcStream eventStream = eventStreamMap.get(key);
		
		// lazily activate 
		if (eventStream == null) {
			eventStream = startIpcEventStream(rtpStreamId);
		} 
		
		if (eventStream != null) {
			eventStream.handleRtpNamedEvent(rtpEventList);
		} 
		else {
			LogUtility.warn(logger, 
					sessionMetaData.getSessionId(), 
					"Dumping RTP events for RTP stream " + rtpStreamId);
		}
	}
}
