/*
 * Handles a SET_PARAMETER request before RECORD by keeping the CRD cache up to date. A CRD with a
 * new connref is added; one already cached is updated in place. An entry that has reached end of
 * life after this is dropped, so RECORD only sees calls that are still live. The reply is always
 * OK and the action always passes. A thrown error is logged and takes the fail transition.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetParameterPreRecordAction extends FsmPassFailAction<FullHttpRequest>
{
    private static Logger                                   logger = LoggerFactory.getLogger(OnRtspSetParameterPreRecordAction.class);

    private RtspED137Part4CRecordingSessionFsmContext       fsmContext;
    
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    public OnRtspSetParameterPreRecordAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
                              RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
                              FsmTransition passTransition, 
                              FsmTransition failTransition)
    {
        super(passTransition, failTransition);
        
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest)
    {
        //Process CRD
        CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
        if (crd != null) {
            // Cached entries are keyed by connref, so repeated CRDs for the same call update one
            // entry.
            ED137Part4CCallRecordData ed137Crd = this.fsmContext.crdCache.get(crd.getConnref());
            if (ed137Crd == null) {
                ed137Crd = new ED137Part4CCallRecordData(crd);
                this.fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache CRD: " + ed137Crd.getConnref());
                    LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
                }
            }
            else {
                ed137Crd.update(crd);
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache CRD: " + ed137Crd.getConnref());
                }
            }
            
            // End of life is checked after the update, so a CRD that both creates and ends a call
            // leaves the cache unchanged.
            if (ed137Crd.isEol()) {
                //Remove from CRD cache
                this.fsmContext.crdCache.remove(crd.getConnref());
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
                    LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
                }
            }
        }

        this.fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
        return pass(httpRequest);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
    {
        LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
        // Unlike the other handlers in this group, fsmContext.rtspResponse is left as it was
        // before this fail.
        return fail(httpRequest);
    }
}
