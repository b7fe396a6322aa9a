package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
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

import java.io.IOException;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import javax.sip.RequestEvent;
import javax.sip.message.Request;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the {@code Action} for the case where an {@code OK/ACK} SIP request-response pair is received
 * when the {@code Session} is being established and all of the {@code INVITE} SIP transactions have been completed
 * successfully.  In other words, all participants {@code SIP Agent}s have responded to the establishment of a session.
 */
class OnInitialSipInviteOkAckAction extends FsmPassFailAction<RequestEvent>
{
	/** The private {@code Logger} instance for this class. */
	private static Logger logger = LoggerFactory.getLogger(OnInitialSipInviteOkAckAction.class);

	/** The {@code FSM} context instance that is to be used to store and lookup state. */
	private BibServiceUAFsmContext fsmContext;

	/** The {@code SIP} service user-agent context instance. */
	private SipServiceUAContext suaContext;

	/**
	 * The {@code FSM} action utility instance that provides {@code FSM} action functions that are shared by black in
	 * box protocol state machines.
	 */
	private BibServiceUAFsmActionUtility fsmActionUtility;

	/** The {@code SIPUAS} instance for this particular {@code INVITE} transaction. */
	private BibSipUAS sipUas;

	/**
	 * Construct the action to be executed when an {@code OK/ACK} SIP request-response pair is received when the
	 * {@code Session} is being established and all of the {@code INVITE} SIP transactions have been completed
	 * successfully.  In other words, all participants {@code SIP Agent}s have responded to the establishment of a
	 * session.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param fsmActionUtility the {@code FSM} action utility instance that is to be used to access {@code FSM} action
	 * 						   functions that are shared by black in box protocol state machines.
	 */
	public OnInitialSipInviteOkAckAction(BibServiceUAFsmContext fsmContext,
										 BibServiceUAFsmActionUtility fsmActionUtility)
	{
		// Call the parameterized constructor
		this(fsmContext, fsmActionUtility, null, null);
	}

	/**
	 * Construct the action to be executed when an {@code OK/ACK} SIP request-response pair is received when the
	 * {@code Session} is being established and all of the {@code INVITE} SIP transactions have been completed
	 * successfully.  In other words, all participants {@code SIP Agent}s have responded to the establishment of a
	 * session.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param fsmActionUtility the {@code FSM} action utility instance that is to be used to access {@code FSM} action
	 * 						   functions that are shared by black in box protocol state machines.
	 * @param passTransition the {@code FsmTransition} instance for an action pass case
	 * @param failTransition the {@code FsmTransition} instance for an action fail case
	 */
	public OnInitialSipInviteOkAckAction(BibServiceUAFsmContext fsmContext,
										 BibServiceUAFsmActionUtility fsmActionUtility,
										 FsmTransition passTransition,
										 FsmTransition failTransition)
	{
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		this.fsmActionUtility = fsmActionUtility;

		// This holds the UAS of the OK/ACK being handled, so fail can stop its RTP streams. It is
		// cleared once that UAS is removed from uasMap.
		this.sipUas = null;
	}

	/**
	 * Any failure here stops this UAS's streams and ends every UAS still in uasMap. It then closes
	 * the session as INTERNAL_ERROR at sessionStartTime.
	 */
	@Override
	protected FsmTransition fail(RequestEvent data)
	{
		// Get the RTP AVP Stream vector associated with the SIP User Agent Server for this call-ID and stop the streams
		if (this.sipUas != null)
		{
			Vector<RtpAvpStream> rtpAvpStreamVector = this.sipUas.getRtpAvpStreams();
			this.fsmActionUtility.stopRtpAvpStream(rtpAvpStreamVector, this.fsmContext.sessionStartTime);
		}

		// Release all of the SIP User Agent Server instances associated with this session that have not been used/purged
		Set<String> callIdSet = this.fsmContext.uasMap.keySet();
		// The map is cleared only after the loop, so the key set is not changed by this code while
		// it is iterated.
		for (String callId : callIdSet)
		{
			BibSipUAS sipUas = this.fsmContext.uasMap.get(callId);
			sipUas.endProcessing();
		}
		this.fsmContext.uasMap.clear();

		this.fsmContext.sessionMetaData.setEndDateTime(new Date(this.fsmContext.sessionStartTime));
		// The duration is setup time up to the failure. For example, a metadata start of 10,000 ms
		// and a sessionStartTime of 12,500 ms give 2,500 ms.
		this.fsmContext.sessionMetaData.setDuration(this.fsmContext.sessionStartTime - this.fsmContext.sessionMetaData.getStartDateTime().getTime());
		this.fsmContext.sessionMetaData.setEndReason(SessionEndReason.INTERNAL_ERROR);

		for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
		{
			if (p.getLeaveDateTime() != null)
			{
				continue;
			}
			p.setLeaveDateTime(new Date(this.fsmContext.sessionStartTime));
			// Open participants leave at sessionStartTime. For example, a join at 11,000 ms gives
			// a duration of 1,500 ms with the start time above.
			p.setDuration(this.fsmContext.sessionStartTime - p.getJoinDateTime().getTime());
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
		// Record the session start time
		this.fsmContext.sessionStartTime = System.currentTimeMillis();
		// The end time starts equal to the start time. BYE only moves it forward, so the recorded
		// duration is never negative.
		this.fsmContext.sessionEndTime = this.fsmContext.sessionStartTime;

		// Get the SIP request from the data and its call-ID
		Request sipRequest = data.getRequest();
		// With no UAS stored for this call-ID, processRequest throws, and onThrowable runs fail.
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);

		// The SIP User Agent Server for this INVITE SIP transaction should have already been created -- get it
		this.sipUas = this.fsmContext.uasMap.get(callId);

		// Configure the user agent server to process the OK/ACK pair
		this.sipUas.processRequest(data);
		// A UAS completed by this request is dropped. Null is returned while other INVITEs remain,
		// and fail runs once the last one is gone.
		if (this.sipUas.isProcessingComplete() == true)
		{
			// Marked completed by the processing above -- remove it from the map
			this.fsmContext.uasMap.remove(callId);
			// Cleared so fail does not stop the streams of a UAS already removed from the map.
			this.sipUas = null;

			// Are there any more invites in process?
			return (this.fsmContext.uasMap.isEmpty() == true ? this.fail(data) : null);
		}

		// Send the start message
		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.START;
		sessionIpcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
		sessionIpcMsg.sessionId = this.fsmContext.sessionId;
		// START carries the time recorded at entry, not the metadata start time.
		sessionIpcMsg.timeStamp = this.fsmContext.sessionStartTime;
		this.suaContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);

		// Get the vector of RTP AVP Streams that were constructed for processing the call-ID INVITE SIP transaction
		Vector<RtpAvpStream> rtpAvpStreamVector = this.sipUas.getRtpAvpStreams();

		// If RTP start fails, fail stops this UAS's streams and ends all the others.
		try
		{
			// Start processing the RTP Streams
			this.fsmActionUtility.startRtpAvpStream(rtpAvpStreamVector, this.fsmContext.sessionStartTime);
		}
		catch (IOException e)
		{
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot start RTP processing", e);

			// Set the call path FSM context and fail
			return this.fail(data);
		}

		// Ensure output messages from the participants' streams are being processed
		this.fsmActionUtility.updateMediaIpcMessageSequencer();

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
		// This calls the overriding fail, so an exception still releases the UASs and sends an
		// END.
		return this.fail(data);
	}
}
