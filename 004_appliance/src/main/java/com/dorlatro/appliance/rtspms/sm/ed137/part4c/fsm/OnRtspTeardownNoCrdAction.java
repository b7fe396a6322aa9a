/*
 * Ends a recording session on RTSP TEARDOWN without call record data. It ends processing with a
 * NORMAL reason and stores a 200 response in the shared context. Any exception instead stores a
 * 500 response and goes through fail, which ends processing with INTERNAL_ERROR.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspTeardownNoCrdAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspTeardownNoCrdAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    public OnRtspTeardownNoCrdAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
            RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
            FsmTransition passTransition,
            FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        // Failure ends processing with INTERNAL_ERROR and passes true, unlike the false passed on
        // the normal path.
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null,
                SessionEndReason.INTERNAL_ERROR);
        endAction.execute(true);
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null,
                SessionEndReason.NORMAL);
        endAction.execute(false);
        // Processing ends before the 200 response is prepared, and the response is only stored in
        // the context, not sent here.
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                RtspResponseStatuses.OK);
        return pass(httpRequest);
    }

    /*
     * Override the Throwable handler in order to get some logging added
     * to failures in this action.
     */
    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
        // Any exception from execute leads here and then into fail, including one thrown by the
        // normal end-processing call.
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }

}
