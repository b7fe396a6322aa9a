/*
 * Answers a BYE with 200 OK on its server transaction and then reports success through the pass
 * transition. An unexpected throwable is logged and reported through the fail transition.
 */
package com.dorlatro.appliance.sipms.sua.ed137.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipByeAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipByeAction.class);
	
	private ED137RecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	/**
	 * Leaves both transitions null.
	 */
	public OnSipByeAction(ED137RecordingServiceUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}
	
    public OnSipByeAction(ED137RecordingServiceUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
		suaContext = fsmContext.suaContext;
    }

    public FsmTransition execute(RequestEvent event) {

    	ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
        // Without a server transaction no response is sent, yet the action still passes; the
        // result of sendResponse is not checked.
        if (sipServerTxn != null)
		{
        	// Uses the call's To tag and extra headers, the same ones sent on the INVITE's 180 and
        	// 200.
        	suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
		}
        
        return pass(event);
    }

    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    	LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return fail(event);
    }
}
