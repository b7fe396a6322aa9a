/*
 * Handles an RTSP resume of a paused recording session. If the shared context is paused, each UDP
 * and IPC stream is resumed with its stream time advanced by the time spent paused, and the flag
 * is cleared. When the session is not paused nothing is shifted, and the client still gets OK.
 * Failures build a 500 response and end the session as an internal error.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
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

class OnRtspResumeAction extends FsmPassFailAction<FullHttpRequest> {
	private static Logger logger = LoggerFactory.getLogger(OnRtspResumeAction.class);
	private RtspRfcRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;

	public OnRtspResumeAction(RtspRfcRecordingSessionFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		this.rsContext = fsmContext.rsContext;
	}

	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest) {
		// End the session as an internal error
 		EndProcessingAction endAction = new EndProcessingAction(fsmContext);
		endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
		// End processing with INTERNAL_ERROR runs before the base fail transition is returned.
		endAction.execute();

		return super.fail(httpRequest);
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		
		// Without this guard a resume with no prior pause would shift streams by the time since an
		// old or unset pauseTime.
		if (fsmContext.isPaused) {
			// Shift stream times by the time spent paused
			long pausedFor = System.currentTimeMillis() - fsmContext.pauseTime;

			for (RtpAvpStream rtpAvpStream : fsmContext.rtpUdpStreamVector) {
				// If pauseTime was 10000 ms and now is 12500 ms, pausedFor is 2500, so a stream at
				// time 40000 resumes at 42500.
				rtpAvpStream.resume(rtpAvpStream.getStreamTime() + pausedFor);
			}
			
			for (RtpAudioIpcStream rtpIpcStream : fsmContext.rtpIpcStreamMap.values()) {
				rtpIpcStream.resume(rtpIpcStream.getStreamTime() + pausedFor);
			}

			// Cleared only after every stream has been resumed.
			fsmContext.isPaused = false;
		}

		// Send RTSP response to client
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.OK,
				rsContext.rtspSessionHelper.getTrailingHeaders());
		return pass(httpRequest);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {

		// Logs the throwable and sets a 500 response; fail then ends the session.
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);

		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR,
				rsContext.rtspSessionHelper.getTrailingHeaders());
		return fail(httpRequest);
	}
}
