/*
 * Handles an RTSP resume request for a session that carries CRD. Playback resumes only when the
 * request's CRD matches a cached entry whose hold flag is set to OFF and the session is currently
 * paused. The RTP stream clock is moved forward by the time spent paused so that stream time keeps
 * counting wall-clock time. The reply is OK whether or not anything was resumed. A thrown error
 * answers 500, and fail ends the session with INTERNAL_ERROR.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspResumeAction extends FsmPassFailAction<FullHttpRequest>
{
    private static Logger                                   logger = LoggerFactory.getLogger(OnRtspResumeAction.class);

    private RtspED137Part4CRecordingSessionFsmContext       fsmContext;
    
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    public OnRtspResumeAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
                              RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
                              FsmTransition passTransition, 
                              FsmTransition failTransition)
    {
        super(passTransition, failTransition);
        
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest)
    {
        // Ends the session with INTERNAL_ERROR before the base fail transition is returned.
        EndProcessingAction endAction = new EndProcessingAction(this.fsmContext, null, SessionEndReason.INTERNAL_ERROR);
        endAction.execute(true);
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest)
    {
        ED137Part4CCallRecordData ed137Crd = null;
        
        //Process CRD
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        // Only a CRD whose connref is already cached is applied; an unknown connref is ignored and
        // leaves ed137Crd null, so nothing resumes.
        if (crd != null) {
            ed137Crd = this.fsmContext.crdCache.get(crd.getConnref());
            if (ed137Crd != null) {
                ed137Crd.update(crd);
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache CRD: " + ed137Crd.getConnref());
                }
            }
        }
        
        //Resume RTP
        boolean isHoldOff = (ed137Crd != null && ed137Crd.isHoldSet() && 
            ed137Crd.getHold().equals(ED137Part4CCallRecordData.Hold.OFF));
        // Both conditions are needed: a hold-off CRD while the session is not paused, or a paused
        // session without hold-off, changes nothing.
        if (isHoldOff && this.fsmContext.isPaused) {
            // Pause length in milliseconds. For example, pauseTime 10000 and a current time of
            // 15000 give 5000, so a stream at time 60000 resumes at 65000.
            long pausedFor = System.currentTimeMillis() - this.fsmContext.pauseTime;
            if (fsmContext.rtpAvpStream != null)
                fsmContext.rtpAvpStream.resume(fsmContext.rtpAvpStream.getStreamTime() + pausedFor);
            else if (fsmContext.rtpIpcStream != null) 
                fsmContext.rtpIpcStream.resume(fsmContext.rtpIpcStream.getStreamTime() + pausedFor);
            
            // Cleared only after a resume, so a repeated hold-off leaves the stream clock alone.
            this.fsmContext.isPaused = false;
        }
        // Replies OK even when the hold state did not allow a resume.
        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return pass(httpRequest);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
    {
        LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, 
            RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
