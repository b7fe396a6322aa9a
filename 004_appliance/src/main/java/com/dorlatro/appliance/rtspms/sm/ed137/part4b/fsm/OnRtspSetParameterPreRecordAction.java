/*
 * Keeps one call record entry per connref in the shared CRD cache. A record is added the first
 * time its connref is seen, merged into the cached entry on later messages, and dropped as soon as
 * it reports end of life. The request is always answered with OK and the action passes. Any
 * throwable makes it fail without setting a response in the context.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetParameterPreRecordAction extends FsmPassFailAction<FullHttpRequest> {
	
	private static Logger logger = LoggerFactory.getLogger(OnRtspSetParameterPreRecordAction.class);
	
	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;
	
	public OnRtspSetParameterPreRecordAction(RtspED137Part4BRecordingSessionFsmContext fsmContext,
											RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility,
											FsmTransition passTransition,
											FsmTransition failTransition) {
		
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.fsmActionUtility = fsmActionUtility;
	}
	
	/**
	 * Process a RTSP SET_PARAMETER CRD message, adding or updating it in the CRD cache.
	 * @see com.dorlatro.fsm.FsmAction#execute(java.lang.Object)
	 */
	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
		if (crd != null) {
			// Repeated SET_PARAMETER messages for the same connref are merged into one cached
			// object rather than replacing it.
			ED137Part4BCallRecordData ed137Crd = fsmContext.crdCache.get(crd.getConnref());
			if (ed137Crd == null) {
				ed137Crd = new ED137Part4BCallRecordData(crd);
				fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Add to cache CRD: " + ed137Crd.getConnref());
					LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
				}
			} else {
				ed137Crd.update(crd);
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Update in cache CRD: " + ed137Crd.getConnref());
				}
			}
			
			// The end-of-life check runs after both the add and the update branches, so a record
			// that arrives already at end of life is added and removed in the same call and never
			// stays cached.
			if (ed137Crd.isEol()) {

				fsmContext.crdCache.remove(crd.getConnref());
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
					LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
				}
			}
		}
		
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
		// OK is returned even when no call record data could be read from the request.
		return pass(httpRequest);
	}
	
	/**
	 * @see com.dorlatro.fsm.FsmAction#onThrowable(java.lang.Throwable, java.lang.Object)
	 */
	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		// Unlike execute, this path leaves fsmContext.rtspResponse as it was.
		return fail(httpRequest);
	}
}
