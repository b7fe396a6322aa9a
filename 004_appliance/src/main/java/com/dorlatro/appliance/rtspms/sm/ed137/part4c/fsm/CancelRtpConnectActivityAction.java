/*
 * Stops a pending RTP connect task held in the shared context and waits until it has really
 * finished. The task is cancelled with interruption and then polled every 500 ms until it reports
 * done. Interrupts to the waiting thread are swallowed so that waiting continues. The context
 * field is always left null afterwards.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelRtpConnectActivityAction extends FsmBasicAction {
    
    private static Logger logger = LoggerFactory.getLogger(CancelRtpConnectActivityAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;

    public CancelRtpConnectActivityAction(RtspED137Part4CRecordingSessionFsmContext fsmContext) {
        this.fsmContext = fsmContext;
    }

    public void execute() {
        if (fsmContext.rtpConnectFuture != null) {
            if (logger.isDebugEnabled()) logger.debug("Cancelling RTP Connect activity ...");
            // Passing true lets the task's running thread be interrupted, not only a task that has
            // not started yet.
            fsmContext.rtpConnectFuture.cancel(true);
            // Cancel does not wait for the task to stop, so this loop blocks the state machine
            // until the future is done and nothing is still touching the context.
            while (!fsmContext.rtpConnectFuture.isDone()) {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ie) {
                    // NOOP
                }
            }
            if (logger.isDebugEnabled()) logger.debug("Canceled RTP Connect activity");
        }
        // Cleared even when it was already null, so later checks see no pending connect.
        fsmContext.rtpConnectFuture = null;
    }

    public FsmTransition onThrowable(Throwable t) {
        logger.error("Unexpected", t);
        return null;
    }
}
