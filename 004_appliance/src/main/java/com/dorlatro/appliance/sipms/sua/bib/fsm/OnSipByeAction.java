package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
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
import java.util.Set;
import java.util.Vector;

import javax.sip.RequestEvent;
import javax.sip.message.Request;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the {@code Action} for the case where a {@code BYE} SIP request is received when the
 * {@code Session} is being terminated.
 */
class OnSipByeAction extends FsmPassFailAction<RequestEvent>
{
	/** The private {@code Logger} instance for this class. */
	private static Logger logger = LoggerFactory.getLogger(OnSipByeAction.class);

	/** The {@code FSM} context instance that is to be used to store and lookup state. */
	private BibServiceUAFsmContext fsmContext;

	/** The {@code SIP} service user-agent context instance. */
	private SipServiceUAContext suaContext;

	/**
	 * Construct the action to be executed when a {@code BYE} SIP request is received when the {@code Session} is being
	 * terminated.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 */
	public OnSipByeAction(BibServiceUAFsmContext fsmContext)
	{
		// Call the parameterized constructor
		this(fsmContext, null, null);
	}

	/**
	 * Construct the action to be executed when a {@code BYE} SIP request is received when the {@code Session} is being
	 * terminated.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param passTransition the {@code FsmTransition} instance for an action pass case
	 * @param failTransition the {@code FsmTransition} instance for an action fail case
	 */
	public OnSipByeAction(BibServiceUAFsmContext fsmContext,
						  FsmTransition passTransition,
						  FsmTransition failTransition)
	{
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	/** {@inheritDoc} */
	@Override
	public FsmTransition execute(RequestEvent data)
	{
		// Get the SIP request from the data and its call-ID
		Request sipRequest = data.getRequest();
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);

		// Extract the SIP User Agent Server for this call-ID
		BibSipUAS sipUas = this.fsmContext.uasMap.get(callId);

		// Process the BYE request
		sipUas.processRequest(data);

		/*
		 * Advance the session end time to the latest timestamp of the RTP AVP Streams of this call-ID
		 */
		Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();
		for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector)
		{
			// The end time becomes the latest stream timestamp seen. For example, an end of 5,000
			// with streams at 4,800 and 6,200 becomes 6,200.
			this.fsmContext.sessionEndTime = (this.fsmContext.sessionEndTime < rtpAvpStream.getLastTimeStamp()) ? rtpAvpStream.getLastTimeStamp() : this.fsmContext.sessionEndTime;
		}

		// As long as there are call-IDs that are still active, ignore the call path
		Set<String> callIdSet = this.fsmContext.uasMap.keySet();
		for (String cid : callIdSet)
		{
			sipUas = this.fsmContext.uasMap.get(cid);
			// The condition is true for any UAS that is active or not yet complete. The current
			// UAS stays in the map, so it is checked too.
			if ((sipUas.isActive() == true) || (sipUas.isActive() == false && sipUas.isProcessingComplete() == false))
			{
				return null;
			}
		}

		/*
		 * This is the last of the BYE requests for the session -- route any media messages still held by the
		 * sequencer
		 */
		if (this.fsmContext.mediaMessageSequencer != null)
		{
			// Media messages held by the sequencer are routed before END, so they reach the route
			// ahead of it.
			List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
			if (ipcMsgList.isEmpty() == false)
			{
				for (MediaIpcMessage ipcMsg : ipcMsgList)
				{
					this.fsmContext.suaContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
				}
			}
		}

		this.fsmContext.sessionMetaData.setEndDateTime(new Date(this.fsmContext.sessionEndTime));
		// The duration runs from the metadata start to the latest stream timestamp.
		this.fsmContext.sessionMetaData.setDuration(this.fsmContext.sessionEndTime - this.fsmContext.sessionMetaData.getStartDateTime().getTime());
		this.fsmContext.sessionMetaData.setEndReason(SessionEndReason.NORMAL);

		for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
		{
			if (p.getLeaveDateTime() != null)
			{
				continue;
			}
			p.setLeaveDateTime(new Date(this.fsmContext.sessionEndTime));
			// Participants still present leave at the session end time. Earlier leave times are
			// kept.
			p.setDuration(this.fsmContext.sessionEndTime - p.getJoinDateTime().getTime());
		}

		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		sessionIpcMsg.sessionId = this.fsmContext.sessionId;
		sessionIpcMsg.timeStamp = this.fsmContext.sessionEndTime;
		try
		{
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		}
		catch (JAXBException e)
		{
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
		}

		// END takes the last sequence number, so the route is closed and the sequence ended only
		// after it is routed.
		this.suaContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
		this.suaContext.sessionTopicSender.closeRoute(this.fsmContext.sessionId);
		this.suaContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);

		// Set the call path FSM context and pass
		return super.pass(data);
	}

	/**
	 * Log the throwable object.  Return the result of the evaluation.
	 *
	 * @param t the throwable object to be logged
	 * @param data the data passed into the invocation of this action instance
	 * @return the result of the evaluation
	 */
	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent data)
	{
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		// The base fail is called directly, so an exception here sends no END message.
		return super.fail(data);
	}
}
