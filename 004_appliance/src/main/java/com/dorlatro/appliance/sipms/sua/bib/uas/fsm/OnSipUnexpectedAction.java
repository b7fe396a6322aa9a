/*
 * Answers any request routed here with a 405 response, using the call's stored to-tag and headers.
 * It never moves the state machine, because every path returns a null transition, including the
 * throwable handler.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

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

	private BibSipUASFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public OnSipUnexpectedAction(BibSipUASFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}
	
	@Override
	public FsmTransition execute(RequestEvent event) {
		ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		// With no server transaction there is nothing to respond on, so the request is dropped
		// without a reply or a log entry.
		if (sipServerTxn == null) {
			return null;
		} else {
			this.suaContext.sipHelper.sendResponse(405, sipServerTxn, this.fsmContext.sipToTag, this.fsmContext.sipHeaders);
			return null;
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.callId, "Unexpected", t);
		return null;
	}
}
