/*
 * Rejects any SIP request routed to this action with 405 Method Not Allowed, using the to-tag and
 * headers held in the shared FSM context. It returns no transition on every path, including
 * errors, which are only logged.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUnexpectedAction extends FsmGenericAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipUnexpectedAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public OnSipUnexpectedAction(SiprecRSServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		if (sipServerTxn == null) {
			// Without a server transaction no response can be sent, so the request is dropped
			// silently.
			return null;
		}
		
		// Send "Method not allowed" back to whoever is trying to contact us
		this.suaContext.sipHelper.sendResponse(405, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
		
		return null;
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
		return null;
	}
}
