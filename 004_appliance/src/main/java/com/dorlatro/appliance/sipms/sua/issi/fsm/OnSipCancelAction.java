/*
 * Handles a SIP CANCEL during call setup by answering 200 OK on the request's server transaction
 * with the call's To tag and extra headers. It then runs EndProcessingAction with reason
 * TERMINATED and returns the pass transition. Unlike the BYE handler, it logs an error when no
 * server transaction exists or the response cannot be sent, but teardown runs in either case. Any
 * throwable is logged and yields the fail transition, and the INVITING state sends both outcomes
 * to FINAL.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipCancelAction extends FsmPassFailAction<RequestEvent>
{
	private static Logger logger = LoggerFactory.getLogger(OnSipCancelAction.class);

	private IssiRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public OnSipCancelAction(IssiRecordingServiceUAFsmContext fsmContext)
	{
		this(fsmContext, null, null);
	}

	public OnSipCancelAction(IssiRecordingServiceUAFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition)
	{
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;

		this.suaContext = this.fsmContext.suaContext;
	}

	public FsmTransition execute(RequestEvent event)
	{
		// The SIP CANCEL...
		ServerTransaction sipServerTxn = this.suaContext.sipHelper
				.getServerTransaction(event);
		if (sipServerTxn == null)
			LogUtility.error(logger, this.fsmContext.sipCallId,
					"No SIP server Txn for CANCEL request");
		else
		{
			javax.sip.message.Response sipResponse = this.suaContext.sipHelper
					.sendResponse(Response.OK, sipServerTxn,
							this.fsmContext.sipToTag, this.fsmContext.sipHeaders);
			// A null response from sendResponse is treated as a failed send and is only logged.
			if ( sipResponse == null)
				LogUtility.error(logger, this.fsmContext.sipCallId,
						"Cannot send OK (200) for CANCEL request");
		}

		EndProcessingAction endAction = new EndProcessingAction(this.fsmContext);
		// Same value as EndProcessingAction's default, set explicitly here.
		endAction.setEndReason(SessionEndReason.TERMINATED);
		endAction.execute();

		return pass(event);
	}

	public FsmTransition onThrowable(Throwable t, RequestEvent event)
	{
		LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
		return fail(event);
	}
}
