/*
 * Starts the repeating timer that posts RTP events to the FSM, replacing any earlier one. A
 * previous rtpEventFuture is cancelled and polled until done before rescheduling. A dispatcher
 * posting event 1036 then runs on fsmTimer after 100 ms, and again 10 ms after each run ends. The
 * new future is saved in the context so the next call can cancel it.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleRtpEventTimerAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ScheduleRtpEventTimerAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public ScheduleRtpEventTimerAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute() {

		if (fsmContext.rtpEventFuture != null) {
			
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale RTP Event timer ...");
			}

			fsmContext.rtpEventFuture.cancel(true);
			// Waits for the cancelled task to finish so the old and new timers never overlap.
			// Interrupts during the wait are ignored.
			while (!fsmContext.rtpEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				} catch(InterruptedException e) {
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale RTP Event timer");
			}
		}

		// Ten times as frequent as the 100 ms REGISTER timer. Because the delay is fixed, a slow
		// dispatch pushes the next one back rather than queueing runs.
		long period = 10;					// 10 milliseconds

		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling RTP Event timer, " + period + "ms");
		}
		
		// 1036: RTP event
		FsmEventDispatcher rtpEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(),
				new FsmEvent(1036));
		fsmContext.rtpEventFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(rtpEventDispatcher,
				100, 	// delayMillis
				period, TimeUnit.MILLISECONDS);
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
