package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.dom.telephony.CallEventListener;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener stops recording the media of the session's channel mid-call:
 * the streams in progress end for it.
 */
public class OnStopRecordingAction extends FsmPassFailAction<CallEventListener> {
	private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnStopRecordingAction(GenVSessionFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.sContext = this.fsmContext.sContext;
	}

	@Override
	public FsmTransition execute(CallEventListener monitor) {
		for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector.size(); streamId++) {
			monitor.handleTerminateStream(fsmContext.sessionTime, sContext.channelId, streamId);
		}
		return pass(monitor);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, CallEventListener monitor) {
		fsmLogger.error(sContext.sessionId + ": Unexpected", t);
		return fail(monitor);
	}
}
