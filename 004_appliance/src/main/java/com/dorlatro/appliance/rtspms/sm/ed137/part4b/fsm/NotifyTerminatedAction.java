package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to notify a termination.
 * <p>
 * <ul>
 * <li> Notify the Session with an END/Terminated message.
 * </ul>
 */
class NotifyTerminatedAction extends FsmBasicAction {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(NotifyTerminatedAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;
	private SessionEndReason endReason;

	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action. 
	 */
	public NotifyTerminatedAction(RtspED137Part4BRecordingSessionFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.rsContext = fsmContext.rsContext;
		this.endReason = SessionEndReason.TERMINATED;
	}

	// TYPE SPECIFIC INSTANCE METHODS

	/**
	 * Sets the session end reason.
	 *  
	 * @param endReason The session end reason.
	 */
	public void setEndReason(SessionEndReason endReason) {
		this.endReason = endReason;
	}
	
	// INTERFACE [FsmBasicAction] IMPLEMENTATION

	@Override
	public void execute() {
		
		// Start the IPC sequence.
		rsContext.sessionTopicSeqNoGenerator.startSequence(this.fsmContext.sessionId);
		// Item 1: Send a Session Announcement IPC message.
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		ipcMsg.sessionId = this.fsmContext.sessionId;
		// Both messages carry the start time, since the session is reported as ending where it
		// began.
		ipcMsg.timeStamp = this.fsmContext.sessionMetaData.getStartDateTime().getTime(); // Using actual session start time
		try {
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		} catch (JAXBException exception) {
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", exception);
			// The sequence was opened above, so it is ended before returning. The route is not
			// opened yet and nothing is sent.
			rsContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);
			return;
		}	
		
		// Open the route.
		rsContext.sessionTopicSender.openRoute(this.fsmContext.sessionId);
		// Send the message.
		rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		
		// Item 2: Send a Session End IPC message with the Session Meta-data.

		// End the session at its start date-time with a zero duration.
		this.fsmContext.sessionMetaData.setEndDateTime(this.fsmContext.sessionMetaData.getStartDateTime());
		// A zero-duration session, with end time equal to start time.
		this.fsmContext.sessionMetaData.setDuration(0L);
		this.fsmContext.sessionMetaData.setEndReason(this.endReason);

		// Terminate all the in-session participants.
		for (Participant p : this.fsmContext.sessionMetaData.getParticipants()) {
			// Skip participants who have already left the session.
			if (p.getLeaveDateTime() != null) continue;
			// For in-session participants.
			p.setLeaveDateTime(p.getJoinDate());
			// Each open participant is closed at its join date with zero duration. Participants
			// who already left keep their times.
			p.setDuration(0L);
		}

		// Send Session End Message.
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		sessionIpcMsg.sessionId = this.fsmContext.sessionId;
		sessionIpcMsg.timeStamp = this.fsmContext.sessionMetaData.getStartDateTime().getTime(); // Using session start time
		try {
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		} catch (JAXBException exception) {
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", exception);
		}
		// Sent even when XML creation failed, without an assigned payload, so that the route and
		// sequence are always closed.
		rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
		
		// Close the route.
		rsContext.sessionTopicSender.closeRoute(this.fsmContext.sessionId);
		rsContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);

	}

	@Override
	public FsmTransition onThrowable(Throwable throwable) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", throwable);
		return null;
	}

}
