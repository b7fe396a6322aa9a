/*
 * Takes the call record data carried by a SET_PARAMETER request and, when there is any, turns it
 * into session metadata and reports the session as terminated. The record sits in the shared CRD
 * cache only while the metadata is built and termination is notified, and is removed afterwards.
 * Both the normal path and the error path always return the single done transition; only the RTSP
 * status differs, OK or INTERNAL_SERVER_ERROR.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetParameterPreAnnounceAction extends FsmGenericAction<FullHttpRequest> {
	
	private static Logger logger = LoggerFactory.getLogger(OnRtspSetParameterPreAnnounceAction.class);
	
	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;
	private FsmTransition doneTransition;
	
	public OnRtspSetParameterPreAnnounceAction(RtspED137Part4BRecordingSessionFsmContext fsmContext,
												RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility,
												FsmTransition doneTransition
												) {
		
		this.fsmContext = fsmContext;
		this.fsmActionUtility = fsmActionUtility;
		this.doneTransition = doneTransition;
	}
	
	/**
	 * Process a RTSP SET_PARAMETER CRD message and notify termination of the session.
	 * @see com.dorlatro.fsm.FsmAction#execute(java.lang.Object)
	 */
	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		// A null result skips the cache, the metadata and the termination notice entirely, but the
		// request is still answered with OK.
		CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
		if (crd != null) {
			ED137Part4BCallRecordData ed137Crd = new ED137Part4BCallRecordData(crd);
			// The record is keyed by its connref and added before createSessionMetaData and the
			// termination notice, so it is present in the shared cache while those steps run.
			fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId, "Add to cache CRD: " + ed137Crd.getConnref());
				LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
			}
			
			fsmActionUtility.createSessionMetaData();
			if (ed137Crd.getEolTime() != null) {
				fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
				// Duration is the millisecond gap between the EOL time and the session start, e.g.
				// start 1000 ms and EOL 6000 ms give 5000; this line assumes a start time has
				// already been set on the metadata.
				fsmContext.sessionMetaData.setDuration(ed137Crd.getEolTime().getTime() - fsmContext.sessionMetaData.getStartDateTime().getTime());
			}
			
			NotifyTerminatedAction terminateAction = new NotifyTerminatedAction(fsmContext);
			terminateAction.execute();
			
			// Removing the entry only after the notice has run brings the cache back to its
			// earlier size for this connref.
			fsmContext.crdCache.remove(crd.getConnref());
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
				LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
			}
		}
		
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
		return doneTransition;
	}
	
	/**
	 * @see com.dorlatro.fsm.FsmAction#onThrowable(java.lang.Throwable, java.lang.Object)
	 */
	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
		// A failure still leads to the done transition, but the reply becomes
		// INTERNAL_SERVER_ERROR instead of OK.
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
		return doneTransition;
	}
}
