/*
 * Turns one HDAP RTP call into a session on the session topic. On the first packet it reads the
 * HDAP header extension to build the session metadata, with two participants and a call type. It
 * then opens its own IPC sequence and route, and sends ANNOUNCEMENT and then START. Each RTP
 * stream id gets an audio IPC stream that processPacket feeds, and onPostProcessPackets drains
 * whatever media messages the sequencer has ready. Ending stops every stream at the latest stream
 * time, flushes all media, sends END with the final metadata and resets. A non-null
 * sessionMetaData is the only marker of a session in progress.
 */
package com.dorlatro.appliance.rtpms.sm.hdap;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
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
import com.dorlatro.protocol.hdap.rtp.HdapRtpException;
import com.dorlatro.protocol.hdap.rtp.HdapRtpExtension;
import com.dorlatro.protocol.mpt.Mpt1327Address;
import com.dorlatro.protocol.rtp.RtpMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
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

public class HdapRtpSession implements RtpSession  {

	private static Logger logger = LoggerFactory.getLogger(HdapRtpSession.class);
	
	private RtpSessionContext rsContext;
	private SessionMetaData sessionMetaData;
	/**
	 * IPC stream number handed to the next audio stream. It restarts at 1 on reset and is
	 * incremented only after a stream starts, so streams are numbered 1, 2, 3 and so on.
	 */
	private int nextIpcStreamId;
	/**
	 * Keyed by the RTP stream id the caller passes in. Only streams whose start succeeded are put
	 * here.
	 */
	private Map<Long, RtpAudioIpcStream> audioStreamMap;
	private MediaIpcMessageSequencer mediaMessageSequencer;
	/**
	 * Each started audio stream is appended here, and the sequencer is rebuilt over the whole
	 * vector so that it draws from every stream.
	 */
	private Vector<MediaIpcMessageProvider> mediaMessageProviderVector;

	private MediaIpcMessageSequencer createMediaMessageSequencer() {
		return new MediaIpcMessageSequencer(mediaMessageProviderVector, 100L, 500L);
	}
	
	private SessionMetaData getSessionMetaData(RtpPacket rtpPacket) {
		// The RTP header timestamp is used directly as epoch milliseconds. The same Date becomes
		// the session start and both participants' join time.
		Date startDateTime = new Date(rtpPacket.getPacketHeader().getTimeStamp());
		
		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId(UUID.randomUUID().toString());
		smd.setStartDateTime(startDateTime);

		// get addresses from HDAP RTP header extension
		String fromAddress = null;
		String toAddress = null;
		// Any HdapRtpException while reading addresses or call type makes this method return null,
		// and no session is started.
		try {
			HdapRtpExtension rtpExtension = new HdapRtpExtension(rtpPacket.getExtension());
			Mpt1327Address mptAddress = rtpExtension.getSourceId().getMpt1327Address();
			// Addresses are formatted as ident, a hyphen, then prefix.
			fromAddress = mptAddress.getIdent() + "-" + mptAddress.getPrefix();
			mptAddress = rtpExtension.getDestinationId().getMpt1327Address();
			toAddress = mptAddress.getIdent() + "-" + mptAddress.getPrefix();
			
			// All four flags are cleared first so that exactly one of unicast, multicast or
			// broadcast ends up TRUE, and emergency always stays FALSE.
			smd.setUnicast(Boolean.FALSE);
			smd.setMulticast(Boolean.FALSE);
			smd.setBroadcast(Boolean.FALSE);
			smd.setEmergency(Boolean.FALSE);
			// GROUP maps to multicast and ALL to broadcast; every other call type is treated as
			// unicast.
			switch (rtpExtension.getCallType()) {
				case GROUP:
					smd.setMulticast(Boolean.TRUE);
					break;
					
				case ALL:
					smd.setBroadcast(Boolean.TRUE);
					break;
					
				default:
					smd.setUnicast(Boolean.TRUE);
					break;
			}
			
		} catch (HdapRtpException e) {
			LogUtility.warn(logger, smd.getSessionId(), "Cannot read Hytera HDAP RTP extension",e);
			return null;
		}
		
		List<Participant> participants = new ArrayList<Participant>();
		
		// originator
								
		Participant fromParticipant = new Participant();
		fromParticipant.setJoinDateTime(startDateTime);
		fromParticipant.setAddress(fromAddress);
		fromParticipant.setDisplayName(fromAddress);
		fromParticipant.setOriginator(Boolean.TRUE);
		fromParticipant.setAsserted(Boolean.FALSE);
		participants.add(fromParticipant);
		
		// join with TO
		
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
		// With null metadata the session never opens and isProcessingComplete reports true, so the
		// caller can release its slot at once.
		if (sessionMetaData == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Starting HDAP RTP session on RTP packet: ssrc=" + rtpPacket.getSsrcIdentifier() + ", seqno=" + rtpPacket.getSequenceNumber());
		}
		
		// create new IPC sequence
		
		rsContext.sessionTopicSeqNoGenerator.startSequence(sessionMetaData.getSessionId());
		
		// announce session
		
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionMetaData.getSessionId());
		ipcMsg.sessionId = sessionMetaData.getSessionId();
		ipcMsg.timeStamp = sessionMetaData.getStartDateTime().getTime();
		try {
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
		} catch (JAXBException e) {
			LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot create IPC payload", e);
			// On a payload failure the sequence is closed and the metadata cleared before any
			// route is opened, so nothing is sent for this session.
			rsContext.sessionTopicSeqNoGenerator.endSequence(sessionMetaData.getSessionId());
			sessionMetaData = null;
			return;
		}
		// The route is opened once here and closed only in endIpcSession.
		rsContext.sessionTopicSender.openRoute(sessionMetaData.getSessionId());
		rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());

		// start session
		
		ipcMsg = new SessionIpcMessage();
		// START carries no payload and reuses the session start time.
		ipcMsg.messageType = SessionIpcMessageType.START;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionMetaData.getSessionId());
		ipcMsg.sessionId = sessionMetaData.getSessionId();
		ipcMsg.timeStamp = sessionMetaData.getStartDateTime().getTime();
		rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
		
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Session active");
		}
	}

	private void endIpcSession(boolean isTerminated) {
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Ending HDAP RTP session ...");
		}

		// end all audio streams with max end time to match all streams

		long streamEndTime = 0L;
		Set<Long> streamIdSet = audioStreamMap.keySet();
		for (Long streamId : streamIdSet) {
			RtpAudioIpcStream audioStream = audioStreamMap.get(streamId);
			streamEndTime = streamEndTime < audioStream.getStreamTime() ? audioStream.getStreamTime() : streamEndTime;
		}
		streamEndTime = streamEndTime > 0 ? streamEndTime : sessionMetaData.getStartDateTime().getTime();
		for (Long streamId : streamIdSet) {
			RtpAudioIpcStream audioStream = audioStreamMap.get(streamId);
			// Every stream is stopped at the same end time so that all recorded streams share one
			// length.
			audioStream.stop(streamEndTime);
		}
		// All remaining media messages are routed before END so that media never follows the end
		// of the session.
		sendMediaIpcMessages(true);

		// set end time for all participants only if not already defined
		Date sessionEndTime = new Date(streamEndTime);
		sessionMetaData.setEndDateTime(sessionEndTime);
		sessionMetaData.setDuration(sessionEndTime.getTime() - sessionMetaData.getStartDateTime().getTime());
		sessionMetaData.setEndReason(isTerminated ? 
				SessionEndReason.TERMINATED : SessionEndReason.NORMAL);
		// Participants that already have a leave time keep it; only open participants get the
		// session end time and a duration from their own join time.
		for (Participant p : sessionMetaData.getParticipants()) {
			if (p.getLeaveDateTime() != null) {
				continue;
			}
			p.setLeaveDateTime(sessionEndTime);
			p.setDuration(sessionEndTime.getTime() - p.getJoinDateTime().getTime());
		}		
		
		// end session
		
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.END;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionMetaData.getSessionId());
		ipcMsg.sessionId = sessionMetaData.getSessionId();
		ipcMsg.timeStamp = sessionMetaData.getEndDateTime().getTime();
		// END is still routed if serialization fails, just without a newly set payload.
		try {
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
		} catch (JAXBException e) {
			LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot create IPC payload", e);
		}
		rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());		
		// Closing the route and ending the sequence must follow the END message, which needs both.
		rsContext.sessionTopicSender.closeRoute(sessionMetaData.getSessionId());
		rsContext.sessionTopicSeqNoGenerator.endSequence(sessionMetaData.getSessionId());

		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Session completed");
		}
		
		// Clears the metadata, so isProcessingComplete turns true and a later startSession can
		// begin a new call.
		reset();		
	}
	
	private RtpAudioIpcStream startIpcAudioStream(long rtpStreamId, RtpPacket rtpPacket) {
		AudioMediaFormat amf = RtpMediaFormatUtility.getAudioMediaFormat(rtpPacket);
		// No stream is registered, so the next packet on the same RTP stream id tries again.
		if (amf == null) {
			LogUtility.warn(logger, sessionMetaData.getSessionId(), "Dumping RTP packet with unsupported payload type: " + rtpPacket.getPayloadType());
			return null;
		}
		
		MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
		ipcContext.sessionTopicSender = rsContext.sessionTopicSender;
		ipcContext.sessionTopicSeqNoGenerator = rsContext.sessionTopicSeqNoGenerator;
		
		RtpAudioIpcStream audioStream = new RtpAudioIpcStream(ipcContext, amf);
		try {
			long streamStartTime = rtpPacket.getPacketHeader().getTimeStamp();
			// A stream may not start before the session does. For example, a session start of 1000
			// and a packet timestamp of 900 gives a stream start of 1000, a shift of 100 ms.
			if (streamStartTime < sessionMetaData.getStartDateTime().getTime()) {
				if (logger.isDebugEnabled()) {
					long timeDiff = sessionMetaData.getStartDateTime().getTime() - streamStartTime;
					LogUtility.debug(logger, sessionMetaData.getSessionId(), "Moving start time for new IPC stream by " + timeDiff + "ms");
				}
				streamStartTime = sessionMetaData.getStartDateTime().getTime();
			}
			audioStream.start(sessionMetaData.getSessionId(), nextIpcStreamId, streamStartTime);

		} catch (IOException e) {
			LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot start audio IPC stream",e );
			return null;
		}
		// Map, counter and provider vector are updated only after start succeeded, so a failed
		// start consumes no stream number.
		audioStreamMap.put(rtpStreamId, audioStream);
		nextIpcStreamId++;
		
		mediaMessageProviderVector.add(audioStream);
		mediaMessageSequencer = createMediaMessageSequencer();
		
		return audioStream;
	}

	private void sendMediaIpcMessages(boolean allIpcMsgs) {
		// There is no sequencer until the first audio stream starts, so nothing is sent before
		// then.
		if (mediaMessageSequencer == null) {
			return;
		}
		// getAll drains everything at session end; getNext returns only what the sequencer
		// releases now.
		List<MediaIpcMessage> ipcMsgList = allIpcMsgs ? mediaMessageSequencer.getAll() : mediaMessageSequencer.getNext();
		for (MediaIpcMessage ipcMsg : ipcMsgList) {
			rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
		}
		
	}
	
	private void reset() {
		sessionMetaData = null;
		nextIpcStreamId = 1;
		audioStreamMap = new Hashtable<Long, RtpAudioIpcStream>();
		mediaMessageSequencer = null;
		mediaMessageProviderVector = new Vector<MediaIpcMessageProvider>();
	}
	
	/**
	 * reset builds the empty map and vector, so the session is idle until startSession.
	 */
	public HdapRtpSession(RtpSessionContext rsContext) {
		this.rsContext = rsContext;
		reset();
	}
	
	@Override
	public String getSessionId() {
		// An empty string is returned while no session is in progress.
		return sessionMetaData == null ? "" : sessionMetaData.getSessionId(); 
	}

	@Override
	public void startSession(long rtpStreamId, RtpPacket rtpPacket) {
		// Ignored while a session is active; if the start fails, sessionMetaData stays null.
		if (sessionMetaData != null) {
			return;
		}
		startIpcSession(rtpPacket);
	}

	@Override
	public void endSession(boolean isTerminated) {
		if (sessionMetaData == null) {
			return;
		}
		endIpcSession(isTerminated);
	}

	@Override
	public boolean isProcessingComplete() {
		return sessionMetaData == null;
	}

	@Override
	public void onPreProcessPackets() {
		// nothing to do here
	}

	@Override
	public void onPostProcessPackets() {
		// send out any media IPC that we can
		sendMediaIpcMessages(false);
	}

	@Override
	public void processPacket(long rtpStreamId, RtpPacket rtpPacket) {
		if (sessionMetaData == null) {
			// Callers must start a session successfully before passing packets.
			throw new IllegalStateException("Not available if session is not in progress");
		}		
		
		RtpAudioIpcStream audioStream = audioStreamMap.get(rtpStreamId);
		// A null packet never opens a stream but is still handed to an existing stream's
		// handleRtpPacket.
		if (audioStream == null && rtpPacket != null) {
			// new stream added
			audioStream = startIpcAudioStream(rtpStreamId, rtpPacket);
		}
		
		if (audioStream != null) {
			audioStream.handleRtpPacket(rtpPacket);
			
		} else if (rtpPacket != null) {
			LogUtility.warn(logger, sessionMetaData.getSessionId(), "Dumping RTP packet with unsupported payload type: " + rtpPacket.getPayloadType());
		}		
	}

	@Override
	public void processEvents(long rtpStreamId, List<RtpNamedEvent> rtpEventList) {
		LogUtility.warn(logger, "", "HdapRtpSession.processEvents(...) - implement me");
	}

}
