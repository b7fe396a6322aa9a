/*
 * Ends a recording session on RTSP TEARDOWN. If the request carries call record data, the cached
 * record with the same connection reference is removed, updated from the request, and its
 * end-of-life time sets the session's end time and duration. Processing then ends with a NORMAL
 * reason, and a 200 response is stored in the shared context. Any exception instead gives a 500
 * response and ends processing with INTERNAL_ERROR.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspTeardownAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspTeardownAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    public OnRtspTeardownAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
            RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
            FsmTransition passTransition,
            FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        // The failure path ends processing with INTERNAL_ERROR and passes true, where the normal
        // path passes false.
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null,
                SessionEndReason.INTERNAL_ERROR);
        endAction.execute(true);
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {
        Date sessionEndTime = null;
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        if (crd != null) {
            // The record is removed from the cache rather than just read, so the cache shrinks by
            // one entry for this connection reference.
            ED137Part4CCallRecordData ed137Crd = fsmContext.crdCache.remove(crd.getConnref());
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId,
                        "Remove from cache CRD: " + ed137Crd.getConnref());
                LogUtility.debug(logger, fsmContext.sessionId,
                        "CRD cache size: " + fsmContext.crdCache.size());
            }
            // The cached record is merged with the teardown's data before its end-of-life time is
            // read.
            ed137Crd.update(crd);
            sessionEndTime = ed137Crd.getEolTime();
        }
        // Without call record data or an end-of-life time, the end time and duration are left as
        // they were.
        if (sessionEndTime != null) {
            fsmContext.sessionMetaData.setEndDateTime(sessionEndTime);
            // Duration is in milliseconds from the stored start time, so an end 5250 ms after the
            // start gives 5250.
            fsmContext.sessionMetaData.setDuration(sessionEndTime.getTime() -
                    fsmContext.sessionMetaData.getStartDateTime().getTime());
        }
        EndProcessingAction endAction = new EndProcessingAction(fsmContext, null,
                SessionEndReason.NORMAL);
        endAction.execute(false);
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
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
