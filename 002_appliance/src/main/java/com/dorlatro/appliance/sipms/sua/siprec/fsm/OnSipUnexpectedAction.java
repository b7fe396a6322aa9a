/*
 * Rejects a request that arrives in a state with no handler. It answers with 405 Method Not
 * Allowed using the dialog's To tag and headers, and returns null instead of a transition.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUnexpectedAction extends FsmGenericAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipUnexpectedAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipUnexpectedAction(
			SiprecRSServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	public FsmTransition execute(RequestEvent event) {
		
		ServerTransaction serverTxn = this.suaContext.sipHelper.getServerTransaction(event);
		// With no server transaction there is nothing to answer on, so the request is dropped
		// silently.
		if (serverTxn == null) {
			return null;
		}

		this.suaContext.sipHelper.sendResponse(Response.METHOD_NOT_ALLOWED, serverTxn, 
				this.fsmContext.sipToTag,
				this.fsmContext.sipHeaders
			);

		return null;
	}

	/**
	 * Errors are only logged; no response is attempted.
	 */
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
		return null;
	}
}
