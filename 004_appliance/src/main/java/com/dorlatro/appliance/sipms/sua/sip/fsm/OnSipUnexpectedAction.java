/*
 * Answers a SIP request that the recording user agent's current state does not handle. It replies
 * on the request's server transaction, using the To tag and extra headers kept in the shared FSM
 * context. An UPDATE gets 200 OK and any other method gets 405 Method Not Allowed. Every path
 * returns null, so the state does not change.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUnexpectedAction extends FsmGenericAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipUnexpectedAction.class);
	
	private SipRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public OnSipUnexpectedAction(SipRecordingServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		// get server transaction
		ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
		// Without a server transaction there is nothing to reply on, so the request is dropped
		// with no answer.
		if (sipServerTxn == null) {
			return null;
		}
		// get SIP message
		Request sipRequest = event.getRequest();
		// compareTo is zero only for an exact, case-sensitive match, so any other spelling falls
		// to the 405 branch.
		if (sipRequest.getMethod().compareTo("UPDATE") == 0)
		{
			// send 200 response
			suaContext.sipHelper.sendResponse(
					Response.OK,
					sipServerTxn,
					fsmContext.sipToTag,
					fsmContext.sipHeaders);
		}
		else
		{
			// send 405 response
			suaContext.sipHelper.sendResponse(
					Response.METHOD_NOT_ALLOWED, 
					sipServerTxn, 
					fsmContext.sipToTag, 
					fsmContext.sipHeaders);
		}
		return null;
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		return null;
	}

}
