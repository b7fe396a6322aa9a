/*
 * Tears a recording session down from whatever state it is in. It ends the SIP dialog if there is
 * one, then flushes all RTP streams and stops them at one shared end time. It sends the queued
 * media messages and a final END message with the session metadata as XML to the session topic,
 * then closes that route and its sequence. Each guarded step is skipped when its part of the
 * context is null. execute returns nothing, so other actions can run it directly, as the CANCEL
 * handler does.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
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

import javax.sip.SipException;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmBasicAction
{
	private static Logger    logger = LoggerFactory.getLogger(EndProcessingAction.class);

	private SipRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	/**
	 * Defaults to TERMINATED; callers must call setEndReason before execute to record a different
	 * reason.
	 */
	private SessionEndReason    endReason;
	
	public EndProcessingAction(SipRecordingServiceUAFsmContext fsmContext)
	{
		this.fsmContext  = fsmContext;
		this.suaContext  = this.fsmContext.suaContext;
		this.endReason   = SessionEndReason.TERMINATED;
	}
	
	public void setEndReason(SessionEndReason endReason)
	{
		this.endReason = endReason;
	}
	
	@Override
	public void execute()
	{
		// A failure to end the dialog is only logged, so the media and metadata teardown below
		// still runs.
		if (fsmContext.sipDialog != null) {
			try {
				suaContext.sipHelper.endDialog(fsmContext.sipDialog,
						                       fsmContext.sipHeaders);
			} catch (SipException e) {
				LogUtility.error(logger,
						         fsmContext.sessionId,
						         "Cannot end SIP dialog", e);
			}			
		}
		
		// Two passes are needed: the first flushes every stream and takes the largest last
		// timestamp, and the second stops them all at that shared time. For example, streams
		// ending at 4000 and 6500 are both stopped at 6500.
		long streamEndTime = 0;
		if (fsmContext.rtpAvpStreamVector != null) {
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.flush();
				streamEndTime = (streamEndTime < rtpAvpStream.getLastTimeStamp() )
						        ?rtpAvpStream.getLastTimeStamp():streamEndTime;
			}
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.stop(streamEndTime);
				rtpAvpStream.close();
			}			
		}
		
		// With no streams, or no positive timestamp, the session ends at the current clock time
		// instead.
		long sessionEndTime = ((streamEndTime <= 0)?
				               System.currentTimeMillis():
				               streamEndTime);
		if (fsmContext.sipEventStream != null) {
			fsmContext.sipEventStream.stop(streamEndTime);
		}
		// Queued media messages are routed before the END message so that they come before it on
		// the session topic.
		if (fsmContext.mediaMessageSequencer != null) {
			List<MediaIpcMessage> ipcMsgList =
					fsmContext.mediaMessageSequencer.getAll();
			for (MediaIpcMessage ipcMsg : ipcMsgList) {
				fsmContext.suaContext.sessionTopicSender.route(ipcMsg,
						                                       fsmContext.sessionId);
			}
		}
		
		fsmContext.sessionMetaData.setEndDateTime(new Date(sessionEndTime));
		// Duration is in milliseconds from the recorded start; for example, start 10000 and end
		// 25000 give 15000.
		fsmContext.sessionMetaData.setDuration(sessionEndTime -
				                               fsmContext.sessionMetaData.getStartDateTime().getTime());
		fsmContext.sessionMetaData.setEndReason(endReason);
		
		// Participants who already left keep their own leave time and duration; only those still
		// present are closed at the session end.
		for (Participant p:fsmContext.sessionMetaData.getParticipants()) {
			if (p.getLeaveDateTime() != null) continue;
			p.setLeaveDateTime(new Date(sessionEndTime));
			p.setDuration(sessionEndTime - p.getJoinDateTime().getTime());
		}
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();		
		sessionIpcMsg.messageType    = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
		sessionIpcMsg.sessionId      = fsmContext.sessionId;
		sessionIpcMsg.timeStamp      = sessionEndTime;
		// If serialization fails, the END message is still routed, without the metadata payload.
		try {
			sessionIpcMsg.messagePayload =
					SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
		} catch (JAXBException e) {
			LogUtility.error(logger,
					         fsmContext.sessionId,
					         "Cannot create IPC payload", e);
		}
		
		suaContext.sessionTopicSender.route(sessionIpcMsg,
				                            fsmContext.sessionId);
		
		// These two steps come last because the END message above takes a sequence number and must
		// go out on the open route.
		suaContext.sessionTopicSender.closeRoute(fsmContext.sessionId);
		suaContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
	}
	
	/**
	 * Logs the throwable and returns null instead of a transition.
	 */
	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		LogUtility.error(logger,
				         fsmContext.sessionId,
				         "Unexpected", t);
		
		return null;
	}
}
