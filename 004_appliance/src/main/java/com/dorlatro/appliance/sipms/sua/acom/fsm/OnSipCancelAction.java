/*
 * Answers a SIP CANCEL received while the INVITE is still pending and then ends the session with
 * reason TERMINATED. It looks up the server transaction, sends 200 OK when one exists, logs an
 * error when the transaction or the response is missing, and runs an EndProcessingAction either
 * way. The INVITING state gives FINAL as both pass and fail transitions, so a CANCEL always ends
 * the FSM.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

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

/** Defines an action to process a SIP cancel request */
class OnSipCancelAction extends FsmPassFailAction<RequestEvent> {

	/** Logger */
	private static Logger					logger		= LoggerFactory.getLogger(OnSipCancelAction.class);
	
	/** FSM context */
	private AcomRecordingServiceUAFsmContext	fsmContext;
	
	/** SUA context */
	private SipServiceUAContext				suaContext;
	
	/** Constructor
	 * 
	 * @param fsmContext	FSM context
	 */
	public OnSipCancelAction(AcomRecordingServiceUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}
	
	/** Constructor
	 * 
	 * @param fsmContext		FSM context
	 * @param passTransition	FSM pass transition
	 * @param failTransition	FSM fail transition
	 */
	public OnSipCancelAction(AcomRecordingServiceUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext			= fsmContext;
		this.suaContext			= this.fsmContext.suaContext;
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		ServerTransaction sipServerTxn		= suaContext.sipHelper.getServerTransaction(event);
		// A missing transaction is logged but not fatal; the cleanup below still runs.
		if (sipServerTxn == null) {
			LogUtility.error(logger, fsmContext.sipCallId, "No SIP server Txn for CANCEL request");
		}
		else {
			/* send SIP OK response */
			Response	sipResponse		= suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
			// sendResponse returns null when the OK could not be sent; this is logged and cleanup
			// still runs.
			if (sipResponse == null) {
				LogUtility.error(logger, fsmContext.sipCallId, "Cannot send OK (200) for CANCEL request");
			}
		}

		/* end processing */
		EndProcessingAction		endAction		= new EndProcessingAction(fsmContext);
		// TERMINATED marks an end before the call became active, unlike the NORMAL reason used for
		// BYE.
		endAction.setEndReason(SessionEndReason.TERMINATED);
		endAction.execute();
		// pass returns the configured pass transition, FINAL when set up by the INVITING state.
		return pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
		// fail returns the configured fail transition, so even an exception leads to FINAL.
		return fail(event);
	}

}
