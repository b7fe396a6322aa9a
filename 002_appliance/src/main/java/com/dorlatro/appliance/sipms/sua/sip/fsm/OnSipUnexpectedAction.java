/*
 * Rejects a SIP request that the state machine does not expect in its current state by answering
 * 405 Method Not Allowed on the request's server transaction. It uses the tag and headers stored
 * in the shared FSM context. Both methods return null, so neither picks a transition.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default action whenever a SIP event that is unexpected in its context occurs.
 * 
 */
class OnSipUnexpectedAction extends FsmGenericAction<RequestEvent> {
    private static Logger logger = 
        LoggerFactory.getLogger(OnSipUnexpectedAction.class);
    
    /**
     * Shared FSM context; its to-tag and headers shape the response, and its session ID tags log
     * lines.
     */
    private SipRecordingServiceUAFsmContext fsmContext;
    private SipServiceUAContext suaContext;
    
    /** 
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM 
     */    
    public OnSipUnexpectedAction(SipRecordingServiceUAFsmContext fsmContext) {
        this.fsmContext = fsmContext;
        suaContext = this.fsmContext.suaContext;
    }
    
    @Override
    public FsmTransition execute(RequestEvent event) {
        
        ServerTransaction sipServerTxn = 
                suaContext.sipHelper.getServerTransaction(event);  
		// Without a server transaction there is nothing to reply on, so the request is dropped
		// silently.
		if (sipServerTxn == null) {
			return null;
		}
		/* Send error response to request */
		suaContext.sipHelper.sendResponse(Response.METHOD_NOT_ALLOWED, 
				sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
        
        // The result of sendResponse is not checked, so a failed send goes unreported here.
        return null;
    }
     
	@Override
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        // Logs against the session ID, unlike the SIPREC actions, which log against the SIP call
        // ID.
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
	    
	    return null;        
    }
}
