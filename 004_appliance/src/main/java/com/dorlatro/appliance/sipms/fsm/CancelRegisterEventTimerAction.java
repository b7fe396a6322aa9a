/*
 * Stops the pending REGISTER event timer, if there is one, and waits until its future reports
 * done. It then clears the future from the context in every case.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelRegisterEventTimerAction extends FsmBasicAction {
	
	private static Logger logger = LoggerFactory.getLogger(CancelRegisterEventTimerAction.class);

	private SipMediaServerFsmContext fsmContext;

	public CancelRegisterEventTimerAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	public void execute() {
		
		if (fsmContext.registerEventFuture != null) {
			if (logger.isDebugEnabled()) logger.debug("Cancelling REGISTER Event timer ...");
			// cancel(true) may interrupt a running task. The loop checks every 500 ms and ignores
			// interruptions, so the method does not return before the future is done.
			fsmContext.registerEventFuture.cancel(true);
			while (!fsmContext.registerEventFuture.isDone()) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
			if (logger.isDebugEnabled()) logger.debug("Canceled REGISTER Event timer");
		}

		// Always null the REGISTER timer future
		fsmContext.registerEventFuture = null;
	}

	/**
	 * Logs the throwable and returns null as the transition.
	 */
	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
