/*
 * Entry action of the terminate state, also run on licence expiry or terminate during shutdown:
 * calls terminateAllSessions on each session manager in list order.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminateAllRtpSessionsAction
extends FsmBasicAction {
    private static Logger logger =
            LoggerFactory.getLogger(TerminateAllRtpSessionsAction.class);
    private RtpMediaServerFsmContext fsmContext;
    public TerminateAllRtpSessionsAction(
            RtpMediaServerFsmContext fsmContext) {
        this.fsmContext = fsmContext;
    }
    @Override
    public void execute() {
        if (logger.isDebugEnabled()) {
            logger.debug("Ending all RTP sessions");
        }
        // An empty list does nothing, and a null list makes the for-each loop throw
        // NullPointerException.
        for (RtpSessionManager rtpSessionManager : fsmContext.rtpSessionManagerList) {
            rtpSessionManager.terminateAllSessions();
        }
    }
    @Override
    public FsmTransition onThrowable(Throwable t) {
        logger.error("Unexpected", t);
        return null;
    }
}
