/*
 * Rejects a request the current state does not accept by answering 405 Method Not Allowed on its
 * server transaction, with the call's To tag and extra headers. Every path, including an
 * unexpected throwable, returns no transition.
 */
package com.dorlatro.appliance.sipms.sua.ed137.fsm;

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
	
	private ED137RecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public OnSipUnexpectedAction(ED137RecordingServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		suaContext = fsmContext.suaContext;
	}

    public FsmTransition execute(RequestEvent event) {

    	ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
        // Without a server transaction nothing can be answered, so the request is dropped without
        // a log entry.
        if (sipServerTxn == null) {
            return null;
        }
        
        suaContext.sipHelper.sendResponse(Response.METHOD_NOT_ALLOWED, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
        
        return null;
    }

    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    	// Only logged; no response is sent from here.
    	LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return null;
    }
}
