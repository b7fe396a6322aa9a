/*
 * Stops the pending RTP event timer, if there is one, and waits until its future reports done. It
 * then clears the future from the context in every case.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelRtpEventTimerAction extends FsmBasicAction {
	
	private static Logger logger = LoggerFactory.getLogger(CancelRtpEventTimerAction.class);

	private SipMediaServerFsmContext fsmContext;

	public CancelRtpEventTimerAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	public void execute() {
		
		if (fsmContext.rtpEventFuture != null) {
			if (logger.isDebugEnabled()) logger.debug("Cancelling RTP Event timer ...");
			// cancel(true) may interrupt a running task. The 500 ms polling ignores interruptions,
			// so the method only returns once the future is done.
			fsmContext.rtpEventFuture.cancel(true);
			while (!fsmContext.rtpEventFuture.isDone()) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
			if (logger.isDebugEnabled()) logger.debug("Canceled RTP Event timer");
		}

		// Always null the RTP timer future
		fsmContext.rtpEventFuture = null;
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
