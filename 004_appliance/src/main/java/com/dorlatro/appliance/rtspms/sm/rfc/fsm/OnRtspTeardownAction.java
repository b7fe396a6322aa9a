/*
 * Handles an RTSP TEARDOWN by ending processing with a NORMAL reason, then replying 200 OK with
 * the session's trailing headers and taking the pass transition. An unexpected throwable instead
 * yields a 500 reply and the fail path, which ends processing with INTERNAL_ERROR.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspTeardownAction extends FsmPassFailAction<FullHttpRequest> {
	
	private static Logger logger = LoggerFactory.getLogger(OnRtspTeardownAction.class);
	
	private RtspRfcRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;

	public OnRtspTeardownAction (RtspRfcRecordingSessionFsmContext fc, FsmTransition pt, FsmTransition ft) {
		super(pt, ft);
		
		fsmContext = fc;
		rsContext = fc.rsContext;
	}

	@Override
	protected FsmTransition fail (FullHttpRequest httpRequest) {
		// If a throwable arises after execute has already run the normal end action, end
		// processing runs a second time here with INTERNAL_ERROR.
		EndProcessingAction endAction = new EndProcessingAction(fsmContext);
		endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
		endAction.execute();
		
		return super.fail(httpRequest);
	}

	@Override
	public FsmTransition execute (FullHttpRequest httpRequest) {
		// Processing is ended before the reply is built, so the OK is only stored once the end
		// action has returned.
		EndProcessingAction endAction = new EndProcessingAction(fsmContext);
		endAction.setEndReason(SessionEndReason.NORMAL);
		endAction.execute();
		
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.OK, rsContext.rtspSessionHelper.getTrailingHeaders());
		return pass (httpRequest);
	}

	@Override
	public FsmTransition onThrowable (Throwable t, FullHttpRequest httpRequest) {
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR, rsContext.rtspSessionHelper.getTrailingHeaders());
		return fail (httpRequest);
	}
}
