/*
 * Entry action of the shutdown state: asks each session manager in the context, in list order, to
 * shut down all of its sessions.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownAllRtpSessionsAction
extends FsmBasicAction {
    private static Logger logger =
            LoggerFactory.getLogger(ShutdownAllRtpSessionsAction.class);
    private RtpMediaServerFsmContext fsmContext;
    public ShutdownAllRtpSessionsAction(
            RtpMediaServerFsmContext fsmContext) {
        this.fsmContext = fsmContext;
    }
    @Override
    public void execute() {
        if (logger.isDebugEnabled()) {
            logger.debug("Shutting down all RTP sessions");
        }
        // An empty list does nothing, and a null list makes the for-each loop throw
        // NullPointerException.
        for (RtpSessionManager rtpSessionManager : fsmContext.rtpSessionManagerList) {
            rtpSessionManager.shutdownAllSessions();
        }
    }
    @Override
    public FsmTransition onThrowable(Throwable t) {
        logger.error("Unexpected", t);
        return null;
    }
}
