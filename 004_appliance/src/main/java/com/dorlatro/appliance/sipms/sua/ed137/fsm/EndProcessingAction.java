/*
 * Ends the call's SIP dialog through the SIP helper, sending the call's extra headers with the
 * request.
 */
package com.dorlatro.appliance.sipms.sua.ed137.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.SipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmBasicAction {
	private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);

	private ED137RecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public EndProcessingAction(ED137RecordingServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		suaContext = fsmContext.suaContext;
	}
	
    public void execute() {
        // No dialog is recorded if the INVITE was never handled or failed before its dialog was
        // read, so there is nothing to end.
        if (fsmContext.sipDialog == null) {
            return;
        }
        try {
    		suaContext.sipHelper.endDialog(fsmContext.sipDialog, fsmContext.sipHeaders);
		}
		catch (SipException e) {
			LogUtility.error(logger, fsmContext.sessionId, "Cannot end SIP dialog", e);
		}
    }

    public FsmTransition onThrowable(Throwable t) {
    	// Logs the throwable and returns no transition.
    	LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return null;
    }
}
