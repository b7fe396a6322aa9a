/*
 * Handles an RTSP resume request for a session recording without CRD, where no hold flag is
 * checked. If the context is paused, the active RTP stream (the AVP stream if present, otherwise
 * the IPC stream) is resumed at its stream time plus the paused duration, and the paused flag is
 * cleared. The reply is always OK. A thrown error answers 500 and ends the session with
 * INTERNAL_ERROR through fail.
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

class OnRtspResumeNoCrdAction extends FsmPassFailAction<FullHttpRequest>
{
    private static Logger                                   logger = LoggerFactory.getLogger(OnRtspResumeNoCrdAction.class);

    private RtspED137Part4CRecordingSessionFsmContext       fsmContext;
    
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    public OnRtspResumeNoCrdAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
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
        //Resume RTP
        if (this.fsmContext.isPaused) {
            // Wall-clock milliseconds since the pause. For example, 3000 ms of pause with a stream
            // time of 20000 resumes the stream at 23000.
            long pausedFor = System.currentTimeMillis() - this.fsmContext.pauseTime;
            if (fsmContext.rtpAvpStream != null)
                fsmContext.rtpAvpStream.resume(fsmContext.rtpAvpStream.getStreamTime() + pausedFor);
            else if (fsmContext.rtpIpcStream != null) 
                fsmContext.rtpIpcStream.resume(fsmContext.rtpIpcStream.getStreamTime() + pausedFor);
            
            // Cleared even if neither stream exists, so the session is no longer treated as
            // paused.
            this.fsmContext.isPaused = false;
        }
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
