/*
 * Turns one SIPREC communication session into a session-topic IPC conversation plus its audio
 * streams. startSession builds metadata from the recording and comms session, routes ANNOUNCEMENT
 * then START, and starts the RTP streams. updateSession sends UPDATE or, once the comms session
 * carries a stop time, stops the streams and sends END; endSession forces a TERMINATED end. Media
 * messages from the streams pass through a sequencer: processMedia forwards the next batch, and
 * pending media is flushed before each session-level change. A non-null sessionMetaData marks the
 * session active, and the context's generator numbers every session message between startSequence
 * and endSequence.
 */
package com.dorlatro.appliance.sipms.sua.siprec.sm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.sip.siprec.orm.SiprecAssociation;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSessionGroup;
import com.dorlatro.protocol.sip.siprec.orm.SiprecNameID;
import com.dorlatro.protocol.sip.siprec.orm.SiprecParticipant;
import com.dorlatro.protocol.sip.siprec.orm.SiprecRecordingSession;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiprecSession {
	private static Logger        logger = LoggerFactory.getLogger(SiprecSession.class);
	
	/**
	 * Supplies the sender and the per-session sequence generator used by every routed message.
	 */
	private SiprecSessionContext     ssContext;
	/**
	 * Last applied comms session; its version decides whether updateSession accepts a newer one.
	 */
	private SiprecCommsSession       siprecCs;
	/**
	 * Set only after a successful start and cleared on end, so it doubles as the active flag read
	 * by isProcessingComplete.
	 */
	private SessionMetaData          sessionMetaData;
	private List<RtpAudioIpcStream>  msList;
	private MediaIpcMessageSequencer mediaMessageSequencer;
	/**
	 * Next number given to a started stream; it starts at 2, grows by one per successful start and
	 * is never reset, so restarted streams get fresh numbers.
	 */
	private int                      ipcSteamNo;
	
	/**
	 * The group id is that of the last group whose association map holds this session id. Duration
	 * is set only when a stop time exists. Each associated participant yields one entry, plus one
	 * asserted copy per extra name ID; a participant with three name IDs gives three entries.
	 */
	private SessionMetaData getSessionMetaData(SiprecRecordingSession siprecRs, SiprecCommsSession siprecCs) {
		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId(siprecCs.id);
		for ( SiprecCommsSessionGroup siprecCsg : siprecRs.csGroupList ) {
			if ( siprecCsg.csAssociationMap.containsKey(siprecCs.id) ) {
				smd.setGroupId(siprecCsg.id);
			}
		}
		smd.setStartDateTime(siprecCs.startTime);
		if ( siprecCs.stopTime != null ) {
			smd.setEndDateTime(siprecCs.stopTime);
			smd.setDuration(smd.getEndDateTime().getTime() - smd.getStartDateTime().getTime());
		}
		smd.setUnicast(Boolean.TRUE);
		smd.setMulticast(Boolean.FALSE);
		smd.setBroadcast(Boolean.FALSE);
		smd.setEmergency(Boolean.FALSE);
		if ( !siprecCs.pAssociationMap.isEmpty() ) {
			List<Participant> mdpList = new ArrayList<Participant>(siprecCs.pAssociationMap.size());
			for ( String pid : siprecCs.pAssociationMap.keySet() ) {
				SiprecAssociation siprecOa = siprecCs.pAssociationMap.get(pid);
				SiprecParticipant siprecP  = siprecRs.getSiprecParticipant(pid);
				Participant mdp = new Participant();
				mdp.setOriginator(false);
				mdp.setAsserted(false);
				// A participant with no association time is taken to join at the session start.
				mdp.setJoinDateTime(siprecOa.associateTime != null ? siprecOa.associateTime : siprecCs.startTime);
				if ( siprecOa.disassociateTime != null ) {
					mdp.setLeaveDateTime(siprecOa.disassociateTime);
					mdp.setDuration(siprecOa.disassociateTime.getTime() - mdp.getJoinDateTime().getTime());
				}
				// The first name ID fills the base entry, and the display name falls back to the
				// AOR when no name is given.
				if ( !siprecP.nameIdList.isEmpty() ) {
					SiprecNameID siprecN = siprecP.nameIdList.get(0);
					mdp.setAddress(siprecN.aor);
					mdp.setDisplayName(siprecN.name != null ? siprecN.name : siprecN.aor);
				} else {
					mdp.setAddress("");
					mdp.setDisplayName("");
				}
				mdpList.add(mdp);
				if ( siprecP.nameIdList.size() > 1 ) {
					for ( int idx = 1; idx < siprecP.nameIdList.size(); idx += 1 ) {
						// The copy keeps the join and leave times and duration of the base entry
						// and changes only the identity fields.
						Participant mdpC = new Participant(mdp);
						mdpC.setAsserted(true);
						SiprecNameID siprecN = siprecP.nameIdList.get(idx);
						mdpC.setAddress(siprecN.aor);
						mdpC.setDisplayName(siprecN.name != null ? siprecN.name : siprecN.aor);
						mdpList.add(mdpC);
					}
				}
			}
			smd.setParticipants(mdpList);
		}
		return smd;
	}
	
	/**
	 * true drains everything the sequencer holds, false takes only the next batch; with no started
	 * streams this does nothing.
	 */
	private void sendMediaIpcMessages(boolean allIpcMsgs) {
		if ( mediaMessageSequencer == null ) return;
		List<MediaIpcMessage> ipcMsgList = allIpcMsgs ? mediaMessageSequencer.getAll() : mediaMessageSequencer.getNext();
		for ( MediaIpcMessage ipcMsg : ipcMsgList ) {
			ssContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
		}		
	}
	
	private boolean startIpcSession(SessionMetaData smd) {
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, smd.getSessionId(), "Starting SIPrec CS session ...");
		}
		// The sequence must be started before the first number is drawn; if the payload cannot be
		// built it is ended again and false keeps startSession from marking the session active.
		ssContext.sessionTopicSeqNoGenerator.startSequence(smd.getSessionId());
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType    = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = ssContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		ipcMsg.sessionId      = smd.getSessionId();
		ipcMsg.timeStamp      = smd.getStartDateTime().getTime();
		try {
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch ( JAXBException e ) {
			LogUtility.error(logger, smd.getSessionId(), "Cannot create IPC payload", e);
			ssContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
			return false;
		}
		// The route is opened before the first message is routed on it; ANNOUNCEMENT and START
		// both carry the session start time.
		ssContext.sessionTopicSender.openRoute(smd.getSessionId());
		ssContext.sessionTopicSender.route(ipcMsg, smd.getSessionId());
		ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType    = SessionIpcMessageType.START;
		ipcMsg.sequenceNumber = ssContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		ipcMsg.sessionId      = smd.getSessionId();
		ipcMsg.timeStamp      = smd.getStartDateTime().getTime();
		ssContext.sessionTopicSender.route(ipcMsg, smd.getSessionId());
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, smd.getSessionId(), "Session active");
		}
		return true;
	}
	
	private void startIpcStreams(List<RtpAudioIpcStream> msList, long startTime) {
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Starting CS media streams ...");		
		}
		// An empty list returns early, leaving the sequencer as it was.
		if ( msList.isEmpty() ) return;
		Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();
		for ( int idx = 0; idx < msList.size(); idx += 1 ) {
			RtpAudioIpcStream rtpIpcStream = msList.get(idx);
			// A stream that fails to start is logged and left out of the sequencer and does not
			// consume a stream number.
			try {
				rtpIpcStream.start(sessionMetaData.getSessionId(), ipcSteamNo, startTime);
				ipcSteamNo += 1;
				providerVector.add(rtpIpcStream);
				if ( logger.isDebugEnabled() ) {
					LogUtility.debug(logger, sessionMetaData.getSessionId(), "CS media stream " + rtpIpcStream.getStreamId() + " active");
				}
			} catch ( IOException e ) {
				LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot start CS media stream " + rtpIpcStream.getStreamId(), e);
			}
			// Rebuilt after each stream, so after the loop the sequencer covers exactly the
			// streams that started, or is null if none did.
			if ( !providerVector.isEmpty() ) {
				mediaMessageSequencer = new MediaIpcMessageSequencer(providerVector);
			} else {
				mediaMessageSequencer = null;
			}
		}
	}
	
	/**
	 * Stops every stream at the same time, then flushes all remaining media before dropping the
	 * sequencer, so messages still queued are not lost.
	 */
	private void stopIpcStreams(long streamTime) {
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, sessionMetaData.getSessionId(), "Stopping CS media streams ...");		
		}
		if ( msList.isEmpty() ) return;
		for ( RtpAudioIpcStream rtpIpcStream : msList ) {
			rtpIpcStream.stop(streamTime);
			if ( logger.isDebugEnabled() ) {
				LogUtility.debug(logger, sessionMetaData.getSessionId(), "CS media stream " + rtpIpcStream.getStreamId() + " idle");
			}
		}
		sendMediaIpcMessages(true);
		mediaMessageSequencer = null;		
	}
	
	private void updateIpcSession(SessionMetaData smd, long streamTime) {
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, smd.getSessionId(), "Updating session ...");
		}
		// UPDATE is stamped with the media time rather than the metadata time; if the payload
		// fails, no message is routed but the caller still adopts the new state.
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType    = SessionIpcMessageType.UPDATE;
		sessionIpcMsg.sequenceNumber = ssContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		sessionIpcMsg.sessionId      = smd.getSessionId();
		sessionIpcMsg.timeStamp      = streamTime;
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch ( JAXBException e ) {
			LogUtility.error(logger, smd.getSessionId(), "Cannot create IPC payload", e);
			return;
		}
		ssContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, smd.getSessionId(), "Session updated");
		}
	}
	
	private void endIpcSession(SessionMetaData smd) {
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, smd.getSessionId(), "Ending session ...");
		}
		// If the payload cannot be built, END is still routed without one.
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = ssContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		sessionIpcMsg.sessionId   = smd.getSessionId();
		sessionIpcMsg.timeStamp   = smd.getEndDateTime().getTime();
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch ( JAXBException e ) {
			LogUtility.error(logger, smd.getSessionId(), "Cannot create IPC payload", e);
		}
		// END must take its sequence number and be routed before the route is closed and the
		// sequence ended.
		ssContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
		ssContext.sessionTopicSender.closeRoute(smd.getSessionId());
		ssContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
		if ( logger.isDebugEnabled() ) {
			LogUtility.debug(logger, smd.getSessionId(), "Session completed");
		}
	}
	
	public SiprecSession(SiprecSessionContext ssContext) {
		this.ssContext = ssContext;
		sessionMetaData       = null;
		msList                = null;
		mediaMessageSequencer = null;
		ipcSteamNo            = 2;
	}
	
	public List<RtpAudioIpcStream> getMsList() {
		return msList;
	}
	
	public void startSession(SiprecRecordingSession siprecRs, SiprecCommsSession siprecCs, List<RtpAudioIpcStream> msList) {
		// A second start while active is ignored.
		if ( this.sessionMetaData != null ) {
			return;
		}
		SessionMetaData smd = getSessionMetaData(siprecRs, siprecCs);
		if ( !startIpcSession(smd) ) return;
		// State is stored only after the IPC session started, so a failed start leaves the session
		// inactive.
		this.siprecCs         = siprecCs;
		this.sessionMetaData  = smd;
		this.msList           = msList != null ? msList : new ArrayList<RtpAudioIpcStream>();
		startIpcStreams(this.msList, sessionMetaData.getStartDateTime().getTime());
	}
	
	public void updateSession(SiprecRecordingSession siprecRs, SiprecCommsSession siprecCs) {
		if ( sessionMetaData == null ) {
			return;
		}
		// Equal or older versions are ignored.
		if ( this.siprecCs.version >= siprecCs.version ) {
			return;
		}
		// Pending media is flushed before the session-level message.
		sendMediaIpcMessages(true);
		// The media time is the latest stream time; with no streams, or none above zero, the wall
		// clock is used. Streams at 1000 and 1500 give 1500.
		long streamTime = 0;
		for ( RtpAudioIpcStream rtpIpcStream : msList ) {
			streamTime = rtpIpcStream.getStreamTime() > streamTime ? rtpIpcStream.getStreamTime() : streamTime;
		}
		if ( streamTime <= 0 ) {
			streamTime = System.currentTimeMillis();
		}
		SessionMetaData smd = getSessionMetaData(siprecRs, siprecCs);
		// No end time yet means the session continues and only an UPDATE is sent.
		if ( smd.getEndDateTime() == null ) {
			updateIpcSession(smd, streamTime);
			this.siprecCs         = siprecCs;
			this.sessionMetaData  = smd;
		} else {
			stopIpcStreams(streamTime);
			// If media ran past the signalled stop, the end is moved to the media time: a stop at
			// 10000 with media at 10250 ends at 10250, and participants still present leave then
			// too.
			if ( streamTime > smd.getEndDateTime().getTime() ) {
				LogUtility.warn(logger, smd.getSessionId(), "Adjusting stop-time from " + smd.getEndDateTime().getTime() + " to " + streamTime);
				smd.setEndDateTime(new Date(streamTime));
				smd.setDuration(smd.getEndDateTime().getTime() - smd.getStartDateTime().getTime());
				if ( smd.getParticipants() != null ) {
					for ( Participant p : smd.getParticipants() ) {
						if ( p.getLeaveDateTime() != null ) continue;
						p.setLeaveDateTime(new Date(streamTime));
						p.setDuration(streamTime - p.getJoinDateTime().getTime());
					}
				}
			}
			smd.setEndReason(SessionEndReason.NORMAL);
			endIpcSession(smd);
			// Clearing these marks processing complete.
			this.siprecCs         = null;
			this.sessionMetaData  = null;
		}
	}
	
	/**
	 * Forced termination of an active session, reported as TERMINATED rather than NORMAL.
	 */
	public void endSession() {
		if ( sessionMetaData == null ) {
			return;
		}
		sendMediaIpcMessages(true);
		// Starting from the wall clock makes the end time the later of now and the latest stream
		// time.
		long streamTime = System.currentTimeMillis();
		for ( RtpAudioIpcStream rtpIpcStream : msList ) {
			streamTime = rtpIpcStream.getStreamTime() > streamTime ? rtpIpcStream.getStreamTime() : streamTime;
		}
		stopIpcStreams(streamTime);
		sessionMetaData.setEndReason(SessionEndReason.TERMINATED);
		sessionMetaData.setEndDateTime(new Date(streamTime));
		sessionMetaData.setDuration(sessionMetaData.getEndDateTime().getTime() - sessionMetaData.getStartDateTime().getTime());
		// Participants still present are given the session end time as their leave time.
		if ( sessionMetaData.getParticipants() != null ) {
			for ( Participant p : sessionMetaData.getParticipants() ) {
				if ( p.getLeaveDateTime() != null ) continue;
				p.setLeaveDateTime(new Date(streamTime));
				p.setDuration(streamTime - p.getJoinDateTime().getTime());
			}
		}
		endIpcSession(sessionMetaData);
		siprecCs         = null;
		sessionMetaData  = null;
	}

	/**
	 * Forwards only the next batch of media messages.
	 */
	public void processMedia() {
		sendMediaIpcMessages(false);
	}
	
	/**
	 * Replaces the stream set: old streams are flushed and stopped at the later of now and the new
	 * streams' times, then the new ones start at that time with numbering continuing from
	 * ipcSteamNo.
	 */
	public void updateMedia(List<RtpAudioIpcStream> msList) {
		sendMediaIpcMessages(true);
		long streamTime = System.currentTimeMillis();
		if ( msList != null ) {
			for ( RtpAudioIpcStream rtpIpcStream : msList ) {
				streamTime = rtpIpcStream.getStreamTime() > streamTime ? rtpIpcStream.getStreamTime() : streamTime;
			}
		}
		stopIpcStreams(streamTime);
		// A null list is stored as an empty one so later loops over msList need no null check.
		this.msList = msList != null ? msList : new ArrayList<RtpAudioIpcStream>();
		startIpcStreams(this.msList, streamTime);
	}
	
	public boolean isProcessingComplete() {
		return sessionMetaData == null;
	}
	
}
