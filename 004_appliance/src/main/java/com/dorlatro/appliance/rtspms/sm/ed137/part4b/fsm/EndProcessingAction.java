package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to perform the end processing.
 * <p>
 * <ul>
 * <li> Stop accumulating RTP packets, if required.
 * <li> Update the meta-data end time, duration, and reason
 * <li> Notify the Session with an END IPC message
 * </ul>
 */
class EndProcessingAction extends FsmGenericAction<Boolean> {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;
	private FsmTransition doneTransition;
	
	private SessionEndReason endReason;

	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action. 
	 */
	public EndProcessingAction(RtspED137Part4BRecordingSessionFsmContext fsmContext, FsmTransition doneTransition) {
		this(fsmContext, doneTransition, null);
	}

	/**
	 * Creates the action. 
	 */
	public EndProcessingAction(RtspED137Part4BRecordingSessionFsmContext fsmContext, FsmTransition doneTransition, SessionEndReason endReason) {
		this.fsmContext = fsmContext;
		this.rsContext = fsmContext.rsContext;
		this.doneTransition = doneTransition;
		this.endReason = endReason;
	}

	// INTERFACE [FsmGenericAction] IMPLEMENTATION

	@Override
	public FsmTransition execute(Boolean isTerminated) {
		// Zero means no stream end time; the session end time below then falls back to a metadata
		// time.
		long streamEndTime = 0L;
		if (this.fsmContext.rtpAvpStream != null) {
			// Flushed before stop so that the last timestamp read next includes any buffered
			// packets.
			this.fsmContext.rtpAvpStream.flush();
			
			streamEndTime = this.fsmContext.rtpAvpStream.getLastTimeStamp();
			this.fsmContext.rtpAvpStream.stop(streamEndTime);

			this.fsmContext.rtpAvpStream.close();
		}
		else if(this.fsmContext.rtpIpcStream != null) {
			// Interleaved media stream.
			streamEndTime = this.fsmContext.rtpIpcStream.getLastTimeStamp();
			this.fsmContext.rtpIpcStream.stop(streamEndTime);
		}
		
		// Flush all the accumulated media messages before closing the route.
		if (this.fsmContext.mediaMessageSequencer != null) {
		    List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
		    for(MediaIpcMessage ipcMsg : ipcMsgList) {
		    	rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		    }
			this.fsmContext.mediaMessageProviderList.clear();
			// Nulling the sequencer makes the interleaved media action ignore any later packets.
			this.fsmContext.mediaMessageSequencer = null;
		}

		// The end time is the stream end time, or the start time if there is none, and never
		// earlier than an end time already in the metadata. Example: start 1000, stream end 5000,
		// metadata end 6000 gives end 6000 and duration 5000.
		long sessionEndTime = (streamEndTime <= 0L) ? this.fsmContext.sessionMetaData.getStartDateTime().getTime() : streamEndTime;
		if (this.fsmContext.sessionMetaData.getEndDateTime() != null) {
			if (sessionEndTime < this.fsmContext.sessionMetaData.getEndDateTime().getTime()) {
				sessionEndTime = this.fsmContext.sessionMetaData.getEndDateTime().getTime();
			}
		}
		
		// Determine the stream end reason.
		if (this.endReason == null) {
			// The field is assigned here, so later runs of this same instance reuse this reason.
			this.endReason = isTerminated ? SessionEndReason.TERMINATED : SessionEndReason.NORMAL;
		}

		// Update meta-data for session end.
		this.fsmContext.sessionMetaData.setEndDateTime(new Date(sessionEndTime));
		this.fsmContext.sessionMetaData.setDuration(sessionEndTime-this.fsmContext.sessionMetaData.getStartDateTime().getTime());
		this.fsmContext.sessionMetaData.setEndReason(this.endReason);
		
		// Only participants still in the session get the session end time. The leave times already
		// set are kept.
		for (Participant p : this.fsmContext.sessionMetaData.getParticipants()) {
			// Skip participants who have already left the session.
			if (p.getLeaveDateTime() != null) continue;
			// For in-session participants.
			p.setLeaveDateTime(new Date(sessionEndTime));
			p.setDuration(sessionEndTime - p.getJoinDateTime().getTime());
		}

		// Send Session End Message.
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		sessionIpcMsg.sessionId = this.fsmContext.sessionId;
		sessionIpcMsg.timeStamp = sessionEndTime; // Using actual session end time - not session end message time
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		} catch (JAXBException exception) {
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", exception);
		}
		// Routed even if XML creation failed, with no payload assigned, so the route and sequence
		// below are still closed.
		rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
		
		// Close the route.
		rsContext.sessionTopicSender.closeRoute(this.fsmContext.sessionId);
		rsContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);

		// May be null when built through the two-argument path with a null transition, as the
		// exception action does.
		return this.doneTransition;
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable, Boolean isTerminated) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", throwable);
		return this.doneTransition;
	}

}
