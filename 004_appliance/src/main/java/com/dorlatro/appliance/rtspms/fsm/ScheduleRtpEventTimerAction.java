/*
 * Schedules RTP_EVENT_ID to be dispatched into the state machine repeatedly, first after 100 ms
 * and then every 10 ms with a fixed delay. Any earlier RTP timer in the context is cancelled and
 * waited on first, so only one runs. The future is saved for CancelRtpEventTimerAction and the
 * next reschedule.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleRtpEventTimerAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ScheduleRtpEventTimerAction.class);

	private RtspMediaServerFsmContext fsmContext;
	
	public ScheduleRtpEventTimerAction(RtspMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute() {
		if (fsmContext.rtpEventFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale RTP Event timer ...");
			}
			// Cancelling with interrupt, then sleeping 500 ms between isDone checks, can delay
			// this action by at least half a second.
			fsmContext.rtpEventFuture.cancel(true);
			while (!fsmContext.rtpEventFuture.isDone()) {
				try { Thread.sleep(500); } catch (InterruptedException e) {}
			} // while
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale RTP Event timer");
			}
		} // if
		long period = 10;
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling RTP Event timer, " + period + "ms");
		}
		FsmEventDispatcher rtpEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(),
				new FsmEvent<Object>(RtspMediaServerFsm.RTP_EVENT_ID));
		// For example, scheduled at t=0, dispatches fall near 100 ms, 110 ms and 120 ms, each 10
		// ms gap counted after the previous dispatch finishes.
		fsmContext.rtpEventFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(rtpEventDispatcher, 100,
				period, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}

}
