/*
 * Handles an incoming BYE by replying 200 OK and closing the recording with end reason NORMAL. The
 * teardown follows EndProcessingAction with three differences: it does not end the dialog, it
 * checks none of the context fields for null, and it uses the stream end time without a clock
 * fallback. It returns the pass transition when finished. Any throwable is logged and returns the
 * fail transition.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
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

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipByeAction extends FsmPassFailAction<RequestEvent>
{
	private static Logger    logger = LoggerFactory.getLogger(OnSipByeAction.class);

	private SipRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipByeAction(SipRecordingServiceUAFsmContext fsmContext)
	{
		// With no transitions given, the pass and fail results are those the base class builds
		// from null transitions.
		this(fsmContext, null, null);
	}
	
	public OnSipByeAction(SipRecordingServiceUAFsmContext fsmContext, 
			final FsmTransition passTransition, final FsmTransition failTransition)
	{
		super(passTransition, failTransition);
		this.fsmContext  = fsmContext;
		this.suaContext  = this.fsmContext.suaContext;
	}
	
	@Override
	public FsmTransition execute(RequestEvent event)
	{
		ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
		// Only a request with a server transaction gets the 200 OK; teardown goes ahead either
		// way.
		if (sipServerTxn != null) {
			suaContext.sipHelper.sendResponse(Response.OK,
				       sipServerTxn,
				       fsmContext.sipToTag,
				       fsmContext.sipHeaders);			
		}
		
		// The stream vector, event stream and message sequencer must all be set here, because none
		// of them is checked for null. As in EndProcessingAction, every stream is flushed first
		// and the largest last timestamp is taken, so all streams stop at the same time.
		long streamEndTime = 0;
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
			rtpAvpStream.flush();
			streamEndTime = (streamEndTime < rtpAvpStream.getLastTimeStamp() )
					        ?rtpAvpStream.getLastTimeStamp():streamEndTime;
		}
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
			rtpAvpStream.stop(streamEndTime);
			rtpAvpStream.close();
		}			
		
		fsmContext.sipEventStream.stop(streamEndTime);

		// Media messages still held by the sequencer go out before the END message.
		List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();
		for (MediaIpcMessage ipcMsg : ipcMsgList) {
			fsmContext.suaContext.sessionTopicSender.route(ipcMsg,
					                                       fsmContext.sessionId);
		}
		
		
		// The session end is the largest stream timestamp itself; for example, streams ending at
		// 5000 and 7000 with a start of 2000 give an end of 7000 and a duration of 5000.
		fsmContext.sessionMetaData.setEndDateTime(new Date(streamEndTime));
		fsmContext.sessionMetaData.setDuration(streamEndTime -
				                               fsmContext.sessionMetaData.getStartDateTime().getTime());
		fsmContext.sessionMetaData.setEndReason(SessionEndReason.NORMAL);
		
		// Only participants without a leave time are closed; those who left earlier keep their
		// values.
		for (Participant p:fsmContext.sessionMetaData.getParticipants()) {
			if (p.getLeaveDateTime() != null) continue;
			p.setLeaveDateTime(new Date(streamEndTime));
			p.setDuration(streamEndTime - p.getJoinDateTime().getTime());
		}
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();		
		sessionIpcMsg.messageType    = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
		sessionIpcMsg.sessionId      = fsmContext.sessionId;
		sessionIpcMsg.timeStamp      = streamEndTime;
		// A serialization failure is only logged; the END message is still sent without a payload.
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
		
		// The route and sequence are closed only after END has taken its sequence number and been
		// routed.
		suaContext.sessionTopicSender.closeRoute(fsmContext.sessionId);
		suaContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
		
		// Passes the request event to the pass transition so the machine can move on.
		return pass(event);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event)
	{
		LogUtility.error(logger,
				         fsmContext.sessionId,
				         "Unexpected", t);
		
		return fail(event);
	}
}
