package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.FsmBasicAction;

/**
 * The recorder shuts down during the session: the call in progress ends.
 */
public class OnSessionShutdownAction extends FsmBasicAction {
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnSessionShutdownAction(GenVSessionFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.sContext = fsmContext.sContext;
	}

	@Override
	public void execute() {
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
