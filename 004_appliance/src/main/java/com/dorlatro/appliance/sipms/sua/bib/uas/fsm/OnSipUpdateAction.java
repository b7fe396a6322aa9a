/*
 * Answers an in-dialog request with a 200 OK on its server transaction, using the call's to-tag
 * and headers, then takes the pass transition. A send that yields no response is only logged and
 * still passes. fail runs only when no server transaction exists or a throwable escapes. It ends
 * processing through EndProcessingAction before returning the fail transition.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUpdateAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipUpdateAction.class);
	
	private BibSipUASFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipUpdateAction(BibSipUASFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipUpdateAction(BibSipUASFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}
	
	@Override
	protected FsmTransition fail(RequestEvent argument) {
		EndProcessingAction endProcessingAction = new EndProcessingAction(this.fsmContext);
		endProcessingAction.execute();
		return super.fail(argument);
	}


	@Override
	public FsmTransition execute(RequestEvent event) {
		ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		if (sipServerTxn == null) {
			return this.fail(event);
		}
		Response sipResponse = this.suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, this.fsmContext.sipToTag, this.fsmContext.sipHeaders);
		// A null result is treated as a failed send. It is logged, but it does not turn the
		// outcome into a failure.
		if (sipResponse == null) {
			LogUtility.error(logger, this.fsmContext.callId, "Cannot send OK (200) for CANCEL request");
		}
		return this.pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.callId, "Unexpected", t);
		return this.fail(event);
	}
}
