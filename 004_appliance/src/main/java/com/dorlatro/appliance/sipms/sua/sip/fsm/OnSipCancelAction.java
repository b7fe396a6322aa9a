/*
 * Handles an incoming CANCEL by replying 200 OK on its server transaction, when there is one, and
 * logging when there is none or the reply cannot be sent. It then builds a new EndProcessingAction
 * on the same context with end reason TERMINATED and runs it at once. It returns the pass
 * transition when done, or the fail transition after logging any throwable.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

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
	private static Logger    logger = LoggerFactory.getLogger(OnSipCancelAction.class);

	private SipRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipCancelAction(SipRecordingServiceUAFsmContext fsmContext)
	{
		this(fsmContext, null, null);
	}
	
	public OnSipCancelAction(SipRecordingServiceUAFsmContext fsmContext, 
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
		// A missing transaction or a failed reply is only logged; the session is torn down
		// regardless.
		if (sipServerTxn == null) {
			LogUtility.error(logger,
					         fsmContext.sessionId,
					         "No SIP server Txn for CANCEL request");
		} else {
			Response sipResponse = suaContext.sipHelper.sendResponse(Response.OK,
					                sipServerTxn,
					                fsmContext.sipToTag,
					                fsmContext.sipHeaders);
			if (sipResponse == null) {
				LogUtility.error(logger,
						         fsmContext.sessionId,
						         "Cannot send OK (200) for CANCEL request");				
			}
		}
		
		// Reuses the full teardown, including ending the dialog. TERMINATED is already the
		// default, so setting it here only makes the reason explicit.
		EndProcessingAction endAction = new EndProcessingAction(fsmContext);
		endAction.setEndReason(SessionEndReason.TERMINATED);
		// Runs synchronously; anything this throws leaves this execute and is not handled by that
		// action's own onThrowable.
		endAction.execute();
		return pass(event);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event)
	{
		LogUtility.error(logger,
				         fsmContext.sessionId,
				         "Unexpected", t);
		
		// Hands the failed request to the fail transition.
		return fail(event);
	}
}
