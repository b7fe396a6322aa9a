/*
 * Answers a SIPREC CANCEL with 200 OK on its server transaction and then runs EndProcessingAction
 * to release sessions, RTP pipes, maps and the dialog. Failure to find the transaction or to send
 * OK is only logged. The action always takes the pass transition unless something throws.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process an observed SIP CANCEL message.
 * 
 */
class OnSipCancelAction extends FsmPassFailAction<RequestEvent> {
    private static Logger logger = 
        LoggerFactory.getLogger(OnSipCancelAction.class);
    
    private SiprecRSServiceUAFsmContext fsmContext;
    private SipServiceUAContext suaContext;
    
    /** 
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM 
     */
    public OnSipCancelAction(SiprecRSServiceUAFsmContext fsmContext) {
        // Both transitions are passed as null to the superclass.
        this(fsmContext, null, null);
    }
    
    /** 
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM
     * @param passTransition
     *      Pass transition
     * @param failTransition
     *      Fail transition
     */
    public OnSipCancelAction(SiprecRSServiceUAFsmContext fsmContext,
        FsmTransition passTransition, FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        suaContext = this.fsmContext.suaContext;
    }
    
    @Override
    public FsmTransition execute(RequestEvent event) {
        
        ServerTransaction sipServerTxn = 
            suaContext.sipHelper.getServerTransaction(event);
        // Unlike BYE, a missing transaction does not stop processing; cleanup below still runs.
        if (sipServerTxn == null) {
            LogUtility.error(logger, fsmContext.sipCallId, 
                "No SIP server Txn for CANCEL request");
        } else {
            Response sipResponse = suaContext.sipHelper.sendResponse(
                Response.OK, sipServerTxn, fsmContext.sipToTag, 
                fsmContext.sipHeaders);
            // sendResponse signals a failed send by returning null rather than throwing.
            if (sipResponse == null) {
                LogUtility.error(logger, fsmContext.sipCallId, 
                    "Cannot send OK (200) for CANCEL request");                
            }
        }
        
        /* General clean up and reinitialisation. */
        EndProcessingAction endAction = new EndProcessingAction(fsmContext);
        // A fresh EndProcessingAction shares this context, so its teardown acts on the same pipes,
        // maps, session manager and dialog.
        endAction.execute();
        
        // Pass is returned even when no OK could be sent.
        return pass(event);
    }
    
    @Override
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        // A throwable, including one from the cleanup above, yields the fail transition and skips
        // any cleanup not yet done.
        LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
        
        return fail(event);
    }
}
