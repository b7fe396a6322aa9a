/*
 * Starts the repeating timer that posts REGISTER events to the FSM, replacing any earlier one. An
 * existing registerEventFuture is cancelled and polled until done before rescheduling. A
 * dispatcher posting event 1037 is then scheduled on fsmTimer with a 1000 ms initial delay and 100
 * ms between runs, and its future is stored for the next call.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleRegisterEventTimerAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ScheduleRegisterEventTimerAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public ScheduleRegisterEventTimerAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute() {

		if (fsmContext.registerEventFuture != null) {
			
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale REGISTER Event timer ...");
			}

			fsmContext.registerEventFuture.cancel(true);
			// Polls every 500 ms until the cancelled task has finished. Interrupts are swallowed,
			// so the wait continues through them.
			while (!fsmContext.registerEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				} catch(InterruptedException e) {
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale REGISTER Event timer");
			}
		}

		// With a fixed delay this is 100 ms from the end of one dispatch to the start of the next,
		// not a fixed rate.
		long period = 100;					// 100 milliseconds

		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling REGISTER Event timer, " + period + "ms");
		}
		
		// 1037: REGISTER event
		FsmEventDispatcher registerEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(),
				new FsmEvent(1037));
		// The cancel step above uses this stored future on the next call.
		fsmContext.registerEventFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(registerEventDispatcher,
				1000, 	// delayMillis
				period, TimeUnit.MILLISECONDS);
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
