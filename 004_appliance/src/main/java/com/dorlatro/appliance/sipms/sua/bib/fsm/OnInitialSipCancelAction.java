package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.message.Request;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the {@code Action} for the case where a {@code CANCEL} SIP request is received when the
 * {@code Session} was being established, but none of the {@code INVITE} SIP transactions were still active.  In other
 * words, each participant's SIP Agent sent a {@code OK} response to its own {@code INVITE} SIP request.
 */
class OnInitialSipCancelAction extends FsmPassFailAction<RequestEvent>
{
	/** The private {@code Logger} instance for this class. */
	private static Logger logger = LoggerFactory.getLogger(OnInitialSipCancelAction.class);

	/** The {@code FSM} context instance that is to be used to store and lookup state. */
	private BibServiceUAFsmContext fsmContext;

	/** The {@code SIP} service user-agent context instance. */
	private SipServiceUAContext suaContext;

	/**
	 * Construct the action to be executed when a {@code CANCEL} SIP request is received when the {@code Session} was
	 * being discovered, but none of the {@code INVITE} transactions were still active.  In other words, all of the
	 * callers' {@code SIP Agent}s responded with the appropriate {@code SIP} response to the {@code INVITE}, but before
	 * each caller sent an {@code ACK} to his {@code SIP Agent}, the host system sent a {@code CANCEL} to each of the
	 * callers' {@code SIP Agent}s.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 */
	public OnInitialSipCancelAction(BibServiceUAFsmContext fsmContext)
	{
		// Call the parameterized constructor
		this(fsmContext, null, null);
	}

	/**
	 * Construct the action to be executed when a {@code CANCEL} SIP request is received when the {@code Session} was
	 * being discovered, but none of the {@code INVITE} transactions were still active.  In other words, all of the
	 * callers' {@code SIP Agent}s responded with the appropriate {@code SIP} response to the {@code INVITE}, but before
	 * each caller sent an {@code ACK} to his {@code SIP Agent}, the host system sent a {@code CANCEL} to each of the
	 * callers' {@code SIP Agent}s.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param passTransition the {@code FsmTransition} instance for an action pass case
	 * @param failTransition the {@code FsmTransition} instance for an action fail case
	 */
	public OnInitialSipCancelAction(BibServiceUAFsmContext fsmContext,
									FsmTransition passTransition,
									FsmTransition failTransition)
	{
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		// The SIP context is read from the FSM context, so a null fsmContext throws
		// NullPointerException during construction.
		this.suaContext = this.fsmContext.suaContext;
	}

	/** {@inheritDoc} */
	@Override
	public FsmTransition execute(RequestEvent data)
	{
		// Get the SIP request from the data and its call-ID
		Request sipRequest = data.getRequest();
		// The call-ID is the uasMap key. With no stored UAS the removal yields null and
		// processRequest throws, which onThrowable turns into the fail transition.
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);

		// Extract the SIP User Agent Server for this call-ID
		BibSipUAS sipUas = this.fsmContext.uasMap.remove(callId);

		// Process the cancellation request
		sipUas.processRequest(data);

		// As other requests for the session are received, if any, they will be dropped, because the dispatch map does
		// not have the call-ID
		if (this.fsmContext.uasMap.isEmpty() == false)
		{
			// Returning null gives no transition while other call-IDs remain. Only the CANCEL that
			// empties the map goes on to end the session.
			return null;
		}

		/*
		 * This is the last of the CANCEL requests for the session. Timestamp the end of the session and of the partici-
		 * pants, marking the session as terminated, and send the end message
		 */
		this.fsmContext.sessionMetaData.setEndDateTime(this.fsmContext.sessionMetaData.getStartDateTime());
		// The session never started, so the end time is copied from the start time and the
		// duration is zero.
		this.fsmContext.sessionMetaData.setDuration(0L);
		this.fsmContext.sessionMetaData.setEndReason(SessionEndReason.TERMINATED);

		for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
		{
			// Participants that already have a leave time keep it. Only open ones are closed at
			// their join time with zero duration.
			if (p.getLeaveDateTime() != null)
			{
				continue;
			}
			p.setLeaveDateTime(p.getJoinDateTime());
			p.setDuration(0L);
		}

		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		sessionIpcMsg.sessionId = this.fsmContext.sessionId;
		// The END timestamp is the end time just set, which equals the session start time.
		sessionIpcMsg.timeStamp = this.fsmContext.sessionMetaData.getEndDateTime().getTime();
		try
		{
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		}
		catch (JAXBException e)
		{
			// If serialization fails, the error is logged and the END message is still routed
			// without the payload assigned here.
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
		}

		// END takes the last sequence number, so it is routed before the route is closed and the
		// sequence is ended.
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
