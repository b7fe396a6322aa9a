package com.talnetix.dom.telephony.genv.ri;

import com.talnetix.dom.telephony.CallEventListener;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener left the session's channel: the call in progress ends for it.
 */
public class OnCallListenerLeftAction extends FsmPassFailAction<CallEventListener> {
	private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");
	private GenVSessionFsmContext fsmContext;
	private GenVSessionContext sContext;

	public OnCallListenerLeftAction(GenVSessionFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.sContext = this.fsmContext.sContext;
	}

	@Override
	public FsmTransition execute(CallEventListener monitor) {
		if (fsmContext.callStarted) {
			monitor.handleCallComplete(fsmContext.sessionTime, sContext.channelId);
		}
		return pass(monitor);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, CallEventListener monitor) {
		fsmLogger.error(sContext.sessionId + ": Unexpected", t);
		return fail(monitor);
	}
}
