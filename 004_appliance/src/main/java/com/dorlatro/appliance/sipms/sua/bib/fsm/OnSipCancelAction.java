package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the {@code Action} for the case where a {@code CANCEL} SIP request is received when the
 * {@code Session} was being established, before all participants {@code SIP Agent}s have responded to an {@code INVITE}.
 * In other words, there are still active {@code INVITE} SIP transactions.
 */
class OnSipCancelAction extends FsmPassFailAction<RequestEvent>
{
	/** The private {@code Logger} instance for this class. */
	private static Logger logger = LoggerFactory.getLogger(OnSipCancelAction.class);

	/** The {@code FSM} context instance that is to be used to store and lookup state. */
	private BibServiceUAFsmContext fsmContext;

	/** The {@code SIP} service user-agent context instance. */
	private SipServiceUAContext suaContext;

	/**
	 * Construct the action to be executed when a {@code CANCEL} SIP request is received when the {@code Session} was
	 * being established, before all participants {@code SIP Agent}s have responded to an {@code INVITE}.  In other
	 * words, there are still active {@code INVITE} SIP transactions.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 */
	public OnSipCancelAction(BibServiceUAFsmContext fsmContext)
	{
		// Call the parameterized constructor
		this(fsmContext, null, null);
	}

	/**
	 * Construct the action to be executed when a {@code CANCEL} SIP request is received when the {@code Session} was
	 * being established, before all participants {@code SIP Agent}s have responded to an {@code INVITE}.  In other
	 * words, there are still active {@code INVITE} SIP transactions.
	 *
	 * @param fsmContext the {@code FSM} context instance that is to be used to store and lookup state
	 * @param passTransition the {@code FsmTransition} instance for an action pass case
	 * @param failTransition the {@code FsmTransition} instance for an action fail case
	 */
	public OnSipCancelAction(BibServiceUAFsmContext fsmContext,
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
		/*
		 * Get the SIP request from the data and its call-ID
		 */
		Request sipRequest = data.getRequest();
		// The UAS is removed before it processes the CANCEL. Later requests on this call-ID are no
		// longer dispatched to it, even if processing throws.
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);

		// Extract the SIP User Agent Server for this call-ID
		BibSipUAS sipUas = this.fsmContext.uasMap.remove(callId);

		// Process the cancellation request
		sipUas.processRequest(data);

		// As other requests for the session are received, if any, they will be dropped, because the dispatch map does
		// not have the call-ID
		if (this.fsmContext.uasMap.isEmpty() == false)
		{
			// Null means no transition while other INVITE transactions remain. Only the CANCEL
			// that empties the map passes.
			return null;
		}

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
		// The base fail is called directly. This action sends no session messages itself on either
		// path.
		return super.fail(data);
	}
}
