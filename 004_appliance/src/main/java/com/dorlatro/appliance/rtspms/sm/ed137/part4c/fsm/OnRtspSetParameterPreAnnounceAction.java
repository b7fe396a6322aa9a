/*
 * Handles a SET_PARAMETER request that arrives before the session has been announced. A CRD
 * carried in the request is reported at once as a complete, already terminated call instead of
 * being recorded. The CRD is put into the cache, the session metadata is rebuilt, and the end time
 * and duration are set from the CRD's end-of-life time when it has one. A termination notification
 * then goes out, and the entry is removed again. Every path, including a thrown error, leads to
 * doneTransition, so this action has no separate failure route.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetParameterPreAnnounceAction extends FsmGenericAction<FullHttpRequest>
{
    private static Logger                                   logger = LoggerFactory.getLogger(OnRtspSetParameterPreAnnounceAction.class);

    private RtspED137Part4CRecordingSessionFsmContext       fsmContext;
    
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
    
    private FsmTransition                                   doneTransition;

    public OnRtspSetParameterPreAnnounceAction(RtspED137Part4CRecordingSessionFsmContext 
                                                   fsmContext,
                                               RtspED137Part4CRecordingSessionFsmActionUtility 
                                                   fsmActionUtility,
                                               FsmTransition doneTransition)
    {
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
        this.doneTransition = doneTransition;
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest)
    {
        //Process CRD
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        if (crd != null) {
            ED137Part4CCallRecordData ed137Crd = new ED137Part4CCallRecordData(crd);
            // A put replaces any entry with the same connref. The entry is present only while the
            // metadata is built and the termination is notified.
            this.fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache CRD: " + ed137Crd.getConnref());
                LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
            }
            
            //Re-initialize meta data with the CRD
            fsmActionUtility.createSessionMetaData();
            
            // Duration is the end-of-life time minus the metadata start in milliseconds. For
            // example, a start of 10000 and an EOL of 25000 give 15000.
            if (ed137Crd.getEolTime() != null) {
                this.fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
                this.fsmContext.sessionMetaData.setDuration(ed137Crd.getEolTime().getTime() - 
                    this.fsmContext.sessionMetaData.getStartDateTime().getTime());
            }
            
            //Termination sequence
            NotifyTerminatedAction terminateAction = new NotifyTerminatedAction(this.fsmContext);
            terminateAction.execute();
            
            //Remove from CRD cache
            this.fsmContext.crdCache.remove(crd.getConnref());
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
                LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
            }
        }
        
        // A request without CRD is simply acknowledged with OK.
        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return doneTransition;
    }

    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
    {
        LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
        // The error is reported to the client as 500, but the state machine still takes
        // doneTransition.
        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, 
            RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return doneTransition;
    }
}
