/*
 * Handles an exception reported for the session. It logs the exception, then runs the end
 * processing inline with the reason fixed to TERMINATED, and returns the done transition. A
 * failure inside this handling is logged and also returns the done transition.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspExceptionAction extends FsmGenericAction<Throwable> {
    
    private static Logger logger = LoggerFactory.getLogger(OnRtspExceptionAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private FsmTransition doneTransition;

    public OnRtspExceptionAction(RtspED137Part4CRecordingSessionFsmContext fsmContext, FsmTransition doneTransition) {
        this.fsmContext = fsmContext;
        this.doneTransition = doneTransition;
    }

    @Override
    public FsmTransition execute(Throwable e) {
        LogUtility.warn(logger, fsmContext.sessionId, "Unexpected problem for ED-137/4C Session", e);
        // A null done transition is enough because the inline action's return value is ignored.
        // The fixed reason means the true flag below is never read.
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null, SessionEndReason.TERMINATED);
        endAction.execute(true);
        return doneTransition;
    }

    @Override
    public FsmTransition onThrowable(Throwable t, Throwable e) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return doneTransition;
    }
}
