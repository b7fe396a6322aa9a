/*
 * Handles RTSP ANNOUNCE: builds the session metadata from the request and leaves a 200 OK
 * response, then takes the pass transition. Any throwable produces a 500 response and the fail
 * path. That path publishes a zero-length session ended with INTERNAL_ERROR before taking the fail
 * transition.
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

class OnRtspAnnounceAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspAnnounceAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    public OnRtspAnnounceAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
                                RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
                                FsmTransition passTransition,
                                FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        // The failed session is still announced and ended downstream, with the reason set to
        // INTERNAL_ERROR before execute.
        NotifyTerminatedAction notifyAction = new NotifyTerminatedAction(fsmContext);
        notifyAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
        notifyAction.execute();
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {

        // Metadata is built before the response, so a throw here skips the 200 and goes through
        // onThrowable instead.
        fsmActionUtility.createSessionMetaData(httpRequest);
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);

        return pass(httpRequest);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        // The 500 response is stored before fail runs, so the client gets a reply even though
        // notification follows.
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
