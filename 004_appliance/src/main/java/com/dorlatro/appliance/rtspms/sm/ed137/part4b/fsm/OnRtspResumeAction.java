/*
 * Handles an RTSP request that resumes a paused ED-137 Part 4B recording session. It reads call
 * record data from the request and merges it into the record already cached under the same
 * connref. If that merged record reports hold off while the session is paused, the active RTP
 * stream is resumed with its stream time moved forward by the time spent paused. An OK response is
 * then stored in the shared context and the pass transition is taken. Any throwable stores a 500
 * response and goes through fail, which ends the session with an internal-error reason.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP Resume completed when the recording resumes.
 *
 */
class OnRtspResumeAction extends FsmPassFailAction<FullHttpRequest>
{
    private static Logger logger = LoggerFactory.getLogger(OnRtspResumeAction.class);
    private RtspED137Part4BRecordingSessionFsmContext fsmContext;
    private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;
    
    public OnRtspResumeAction(RtspED137Part4BRecordingSessionFsmContext fsmContext,
                              RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility,
                              FsmTransition passTransition,
                              FsmTransition failTransition) 
    {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    /**
     * Ends the recording session with INTERNAL_ERROR before the failure transition is returned, so
     * onThrowable tears the session down as well as answering with an error.
     */
    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest)
    {
        EndProcessingAction endAction = new EndProcessingAction(this.fsmContext, 
                                                                null, 
                                                                SessionEndReason.INTERNAL_ERROR);
        endAction.execute(true);
        return super.fail(httpRequest);
    }
    
    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) 
    {
    	ED137Part4BCallRecordData ed137Crd = null;
    	// get the CallRecordData
    	CallRecordData crd = this.fsmActionUtility.getCallRecordData(httpRequest);
    	// if there is CRD data
    	if (crd != null)
    	{
        	// Only a record that is already cached is updated here; an unknown connref leaves
        	// ed137Crd null, so the request cannot trigger a resume.
        	ed137Crd = this.fsmContext.crdCache.get(crd.getConnref());
            // CRD has already been put into cache, process update data
            if (ed137Crd != null)
            {
            	ed137Crd.update(crd);
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, 
                    		 		 this.fsmContext.sessionId, 
                                     "Update in cache CRD: " + ed137Crd.getConnref());
                }
            }
    	}
    	// resume the paused stream once hold is off, shifting it by the paused time
        boolean isHoldOff = ed137Crd != null && ed137Crd.isHoldSet()
                && ed137Crd.getHold().equals(ED137Part4BCallRecordData.Hold.OFF);
        // Example: paused at 10000 ms, resumed at 13500 ms gives pausedFor 3500; a stream time of
        // 20000 is resumed at 23500.
        if (isHoldOff && this.fsmContext.isPaused)
        {
            long pausedFor = System.currentTimeMillis() - this.fsmContext.pauseTime;
            // The AVP stream is chosen when both exist; with neither stream, only the paused flag
            // below is cleared.
            if (null != this.fsmContext.rtpAvpStream)
            {
                this.fsmContext.rtpAvpStream.resume(this.fsmContext.rtpAvpStream.getStreamTime() + pausedFor);
            }
            else if (null != this.fsmContext.rtpIpcStream)
            {
                this.fsmContext.rtpIpcStream.resume(this.fsmContext.rtpIpcStream.getStreamTime() + pausedFor);
            }            
        	this.fsmContext.isPaused = false;
        }
        // OK is stored whether or not a resume happened, including when the request carried no
        // call record data.
        this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return this.pass(httpRequest);
    }
    
    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) 
    {
        LogUtility.error(logger, 
                          this.fsmContext.sessionId, 
                          "Unexpected", 
                          t);

        this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return this.fail(httpRequest);
    }
}
