package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmBasicAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session failed: the call in progress, if any, ends and the session's
 * messages are no longer followed.
 */
public class OnInternalErrorAction extends FsmBasicAction {
	private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnInternalErrorAction(GenVSessionFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.sContext = fsmContext.sContext;
	}

	@Override
	public void execute() {
		fsmLogger.error(sContext.sessionId + ": GenV session failed on channel " + sContext.channelId);
		sContext.sessionTopicSeqNoValidator.endSequence(sContext.sessionId);
		if (!fsmContext.callStarted) {
			return;
		}
		for (int streamId = 0; streamId < fsmContext.recorderAudioStreamVector.size(); streamId++) {
			sContext.eventListenerRegistrar.notifyTerminateStream(fsmContext.sessionTime, sContext.channelId, streamId);
		}
		sContext.eventListenerRegistrar.notifyCallComplete(fsmContext.sessionTime, sContext.channelId);
		fsmContext.callStarted = false;
	}
}
