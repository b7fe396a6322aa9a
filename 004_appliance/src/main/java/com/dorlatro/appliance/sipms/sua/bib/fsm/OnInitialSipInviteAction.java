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
 * This class implements the {@code Action} for the case where an {@code INVITE} SIP request is received when the
 * {@code Session} is being established.  At this point, there are no existing {@code INVITE} SIP transactions.
 */
class OnInitialSipInviteAction extends FsmPassFailAction<RequestEvent>
{
	/** The private {@code Logger} instance for this class. */
	private static Logger logger = LoggerFactory.getLogger(OnInitialSipInviteAction.class);

	/** The {@code FSM} context instance that is to be used to store and lookup state. */
	private BibServiceUAFsmContext fsmContext;

	/** The {@code SIP} service user-agent context instance. */
	private SipServiceUAContext suaContext;

	/**
	 * The {@code FSM} action utility instance that provides {@code FSM} action functions that are shared by black in
	 * box protocol state machines.
	 */
	private BibServiceUAFsmActionUtility fsmActionUtility;

	/** The flag that indicates whether the session has been announced successfully. */
	private boolean sessionAnnounced;

	/**
	 * Construct the action to be executed when an {@code INVITE} SIP request is received when the {@code Session} is
	 * being established -- at which point, there are no existing {@code INVITE} SIP transactions.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param fsmActionUtility the {@code FSM} action utility instance that is to be used to access {@code FSM} action
	 * 						   functions that are shared by black in box protocol state machines.
	 */
	public OnInitialSipInviteAction(BibServiceUAFsmContext fsmContext,
									BibServiceUAFsmActionUtility fsmActionUtility)
	{
		// Call the parameterized constructor
		this(fsmContext, fsmActionUtility, null, null);
	}

	/**
	 * Construct the action to be executed when an {@code INVITE} SIP request is received when the {@code Session} is
	 * being established -- at which point, there are no existing {@code INVITE} SIP transactions.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param fsmActionUtility the {@code FSM} action utility instance that is to be used to access {@code FSM} action
	 * 						   functions that are shared by black in box protocol state machines.
	 * @param passTransition the {@code FsmTransition} instance for an action pass case
	 * @param failTransition the {@code FsmTransition} instance for an action fail case
	 */
	public OnInitialSipInviteAction(BibServiceUAFsmContext fsmContext,
									BibServiceUAFsmActionUtility fsmActionUtility,
									FsmTransition passTransition,
									FsmTransition failTransition)
	{
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		this.fsmActionUtility = fsmActionUtility;

		// The flag belongs to this action instance, not to a session. This class never resets it
		// to false once it is set.
		this.sessionAnnounced = false;
	}

	/**
	 * An END is sent only if the ANNOUNCEMENT went out. Every announced session then gets a
	 * matching END, and none is sent for a session never announced.
	 */
	@Override
	protected FsmTransition fail(RequestEvent data)
	{
		// Was the session created and announced?
		if (this.sessionAnnounced == false)
		{
			// Nope, don't send out an END
			return super.fail(data);
		}

		/*
		 * Failure on INVITE processing may mark the beginning of termination processing.  Timestamp the end of the
		 * session and of the participants, marking the session as aborted internally, and send the aborted message
		 */
		this.fsmContext.sessionMetaData.setEndDateTime(this.fsmContext.sessionMetaData.getStartDateTime());
		// Failure happens before the session starts, so the end time equals the start time and the
		// duration is zero.
		this.fsmContext.sessionMetaData.setDuration(0L);
		this.fsmContext.sessionMetaData.setEndReason(SessionEndReason.INTERNAL_ERROR);

		// Participants may be absent here; with none, only the session itself is closed.
		if (this.fsmContext.sessionMetaData.getParticipants() != null)
		{
			for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
			{
				if (p.getLeaveDateTime() != null)
				{
					continue;
				}
				p.setLeaveDateTime(p.getJoinDateTime());
				p.setDuration(0L);
			}
		}

		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		sessionIpcMsg.sessionId = this.fsmContext.sessionId;
		sessionIpcMsg.timeStamp = this.fsmContext.sessionMetaData.getEndDateTime().getTime();
		try
		{
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		}
		catch (JAXBException e)
		{
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
		}

		this.suaContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
		this.suaContext.sessionTopicSender.closeRoute(this.fsmContext.sessionId);
		this.suaContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);

		// Call the superclass and return it's result
		return super.fail(data);
	}

	/** {@inheritDoc} */
	@Override
	public FsmTransition execute(RequestEvent data)
	{
		// Get the SIP request from the data
		Request sipRequest = data.getRequest();

		/*
		 * Use the SIP request to build the session/connection and participant meta data
		 */
		this.fsmActionUtility.createSessionMetaData(sipRequest);
		// createSessionMetaData reports failure by leaving sessionMetaData null. fail then sends
		// nothing because sessionAnnounced is still false.
		if (this.fsmContext.sessionMetaData == null)
		{
			// Fail and return the result
			return this.fail(data);
		}

		/*
		 * Get the session id and alert bus sequencer to sequence messages by it
		 */
		this.fsmContext.sessionId = this.fsmContext.sessionMetaData.getSessionId();
		// The sequence must be started before the first getNextSeqNo, so the ANNOUNCEMENT takes
		// the first number.
		this.suaContext.sessionTopicSeqNoGenerator.startSequence(this.fsmContext.sessionId);

		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		ipcMsg.sessionId = this.fsmContext.sessionId;
		ipcMsg.timeStamp = this.fsmContext.sessionMetaData.getStartDateTime().getTime();
		try
		{
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
		}
		catch (JAXBException e)
		{
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
			// The sequence is ended here because fail will not end it: sessionAnnounced is still
			// false. The INVITE is answered with 500 first.
			this.suaContext.sessionTopicSeqNoGenerator.endSequence(this.fsmContext.sessionId);
			this.suaContext.sipHelper.sendResponse(500, sipRequest);

			// Set the call path FSM context and fail
			return this.fail(data);
		}
		// The route is opened only after the payload is built, so a serialization failure leaves
		// no route to close.
		this.suaContext.sessionTopicSender.openRoute(this.fsmContext.sessionId);
		this.suaContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		// This is set only after the ANNOUNCEMENT is routed. From here on, every failure sends an
		// END.
		this.sessionAnnounced = true;

		/*
		 * Construct the UAS for processing the INVITE SIP transaction
		 */
		// Create the SIP User Agent Server for this call-ID
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);

		BibSipUAS sipUas = new BibSipUAS(this.suaContext, callId);

		// Configure the SIP User Agent Server for this INVITE SIP request
		sipUas.processRequest(data);
		// A UAS that finished while handling the INVITE is never stored in uasMap. The session
		// fails, and an END is sent because it was announced.
		if (sipUas.isProcessingComplete() == true)
		{
			// Set the call path FSM context and fail
			return this.fail(data);
		}

		// Save the SIP User Agent Server instance for this call-ID
		this.fsmContext.uasMap.put(callId, sipUas);

		// Set the call path FSM context to "PASS"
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
		// This calls the overriding fail, so an exception after the announcement still sends an
		// END.
		return this.fail(data);
	}
}
