/*
 * Starts a call when an INVITE arrives. A fresh BibSipUAS, keyed by the request's Call-ID,
 * processes the request and is kept in the shared uasMap only if it is still in progress
 * afterwards. A UAS that finished while handling the INVITE is dropped and the fail transition is
 * returned. Any throwable is logged and also returns fail.
 */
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

class OnSipInviteAction extends FsmPassFailAction<RequestEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipInviteAction.class);
	
	private BibServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipInviteAction(BibServiceUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}
	
	public OnSipInviteAction(BibServiceUAFsmContext fsmContext,
			FsmTransition passTransition,
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		Request sipRequest = event.getRequest();
	
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);
		
		BibSipUAS sipUas = new BibSipUAS(this.suaContext, callId);
		
		sipUas.processRequest(event);
		
		// A UAS that is already complete is never stored, so later handlers looking up this
		// Call-ID find no entry.
		if (sipUas.isProcessingComplete()) {
			return fail(event);
		}

		// Because this is a map put, a second INVITE with the same Call-ID replaces the earlier
		// UAS.
		this.fsmContext.uasMap.put(callId, sipUas);
		
		return pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return fail(event);
	}

}
