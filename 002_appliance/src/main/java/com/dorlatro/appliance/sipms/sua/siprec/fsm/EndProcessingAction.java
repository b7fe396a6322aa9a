/*
 * Tears down one SIPREC recording call held in the shared FSM context. It terminates the session
 * manager's sessions, closes every RTP pipe and empties the broker and media-format maps. Last, it
 * ends the SIP dialog. OnSipCancelAction creates and runs it directly after replying to CANCEL.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import javax.sip.SipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Terminates UA call signaling and media processing.
 * 
 */
class EndProcessingAction extends FsmBasicAction {
    private static Logger logger = 
        LoggerFactory.getLogger(EndProcessingAction.class);
    
    private SiprecRSServiceUAFsmContext fsmContext;
    private SipServiceUAContext suaContext;
    
    /** 
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM 
     */
    public EndProcessingAction(SiprecRSServiceUAFsmContext fsmContext) {
        this.fsmContext = fsmContext;
        suaContext = this.fsmContext.suaContext;
    }
    /**
     * The steps run in a fixed order, and each one tolerates state that is already gone, so
     * running this twice, or after BYE handling, does no harm.
     */
    public void execute() {
    	if(fsmContext.sessionManager != null) {
            fsmContext.sessionManager.terminateAllSessions();
            // Clearing the reference marks the sessions as finished, so later null checks in other
            // actions skip them.
            fsmContext.sessionManager = null;
    	}
        
        if(fsmContext.rtpPipeVector != null) {
	        for(RtpPacketPipe rtpPipe : fsmContext.rtpPipeVector) {
	            // A close failure on one pipe is swallowed so the loop still closes the rest.
	            try {
	                rtpPipe.close();
	            } catch (IOException ioEx) {}
	        }
        }

        // These maps are shared with any session manager built from this context, so clearing them
        // also empties that manager's view.
        fsmContext.rtpBrokerMap.clear();
        fsmContext.audioMediaFormatMap.clear();
           
        // A failure to end the dialog is only logged; media cleanup has already happened by this
        // point.
        try {
            suaContext.sipHelper.endDialog(fsmContext.sipDialog, 
                fsmContext.sipHeaders);
        } catch(SipException sipEx) {
            LogUtility.error(logger, fsmContext.sipCallId, 
                "Cannot end SIP dialog", sipEx);
        }     
    } 
    
    @Override
    public FsmTransition onThrowable(Throwable t) {
        LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
        
        return null;
    }
}
