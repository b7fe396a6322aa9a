/*
 * Handles an RTSP TEARDOWN for an active recording session by taking the call record data from the
 * request, removing the matching cached entry by its connref and merging the new data into it. If
 * that entry then has an EOL time, the session metadata gets it as the end time, and a duration is
 * measured from the start time. End-of-session processing then runs with a normal reason, an OK
 * response is stored in the shared context and the pass transition is taken. Any throwable stores
 * a 500 response and takes fail, which first runs end processing with an internal-error reason.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process RTSP TEARDOWN in a recording session.
 *
 *
 */
class OnRtspTeardownAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspTeardownAction.class);

    /**
     * Shared session state, through which this action reads and writes the CRD cache, session ID,
     * metadata and the pending RTSP response.
     */
    private RtspED137Part4BRecordingSessionFsmContext fsmContext;
    private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;

    /**
     * Initialize internal state.
     *
     * @param aContext
     * @param passTransition
     * @param failTransition
     */
    public OnRtspTeardownAction(
        RtspED137Part4BRecordingSessionFsmContext aContext,
        RtspED137Part4BRecordingSessionFsmActionUtility aFsmActionUtility,
        FsmTransition passTransition,
        FsmTransition failTransition) {
        super(passTransition, failTransition);
        fsmContext = aContext;
        fsmActionUtility = aFsmActionUtility;
    }

    /**
     * Process pre session end activity.
     *
     * {@inheritDoc}
     */
    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        // Process end of session required activities.
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null, SessionEndReason.INTERNAL_ERROR);
        // End processing runs here, before the base fail, so an aborted session is still wound up;
        // it passes true where the normal path passes false.
        endAction.execute(true);
        return super.fail(httpRequest);
    }

    /**
     * Processing RTSP TEARDOWN in a recording session.
     *
     * {@inheritDoc}
     */
    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {

        Date sessionEndTime = null;

        // Compare with CRD in the cache and update the session end time.
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        if (crd != null) {
            // The entry is removed rather than read, so a second TEARDOWN with the same connref
            // finds nothing and leaves the end time unset.
            ED137Part4BCallRecordData ed137Crd = fsmContext.crdCache.remove(crd.getConnref());
            if (ed137Crd != null) {
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache CRD: " + ed137Crd.getConnref());
                    LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
                }

                // update runs before getEolTime so the time read reflects the data carried by this
                // request.
                ed137Crd.update(crd);
                sessionEndTime = ed137Crd.getEolTime();
            }
        }

        // Update session end time and duration.
        if (sessionEndTime != null) {
            fsmContext.sessionMetaData.setEndDateTime(sessionEndTime);
            // Duration is in milliseconds from Date.getTime, so a start of 10000 and an end of
            // 70000 gives 60000; this assumes the start time is already set.
            fsmContext.sessionMetaData.setDuration(sessionEndTime.getTime() - fsmContext.sessionMetaData.getStartDateTime().getTime());
        }

        // Process end of session required activities.
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null, SessionEndReason.NORMAL);
        // Runs on every TEARDOWN, whether or not a cached CRD was found.
        endAction.execute(false);

        // The response is only stored in the context here, not sent.
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);

        return pass(httpRequest);
    }

    /**
     * Intercept unexpected exceptions.
     *
     * {@inheritDoc}
     */
    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        // fail also runs end processing, so the 500 response and the internal-error wind-up go
        // together.
        return fail(httpRequest);
    }
}
