/*
 * Cancels any existing high and low rate house keeping timers, then schedules two new fixed-delay
 * timers on the context's fsmTimer that each dispatch FSM event 1029 to the context's FSM. Both
 * start after five minutes: the low rate one repeats hourly, and the high rate one repeats every
 * five seconds but its dispatcher is created suspended. The futures and dispatchers are stored
 * back in AuditHouseKeeperFsmContext fields, so each later run of this action finds and replaces
 * the previous ones.
 */
package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleHouseKeepeingTimerAction
extends FsmBasicAction
{
	private static Logger logger = LoggerFactory.getLogger(ScheduleHouseKeepeingTimerAction.class);
	
	private AuditHouseKeeperFsmContext fsmContext;
	
	public ScheduleHouseKeepeingTimerAction(AuditHouseKeeperFsmContext p_fsmContext)
	{
		fsmContext = p_fsmContext;
	}
	
	public void execute()
	{
		if (fsmContext.highRateFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale high rate House Keeping Event timer ...");
			}
			fsmContext.highRateFuture.cancel(true);
			// Polls every 500 ms until the cancelled future reports done, and ignores interrupts
			// so the wait goes on, before a replacement timer is stored in its place.
			while (! fsmContext.highRateFuture.isDone()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// can be ignored
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale high rate House Keeping Event timer");
			}
		}
		if (fsmContext.lowRateFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale low rate House Keeping Event timer ...");
			}
			fsmContext.lowRateFuture.cancel(true);
			while (! fsmContext.lowRateFuture.isDone()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// can be ignored
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale low rate House Keeping Event timer");
			}
		}
		
		// 1000 * 60 * 5 = 300000 ms, five minutes, shared by both timers; the int product fits
		// without overflow.
		long initialDelay = 1000 * 60 * 5;
		// 1000 * 60 * 60 = 3600000 ms, one hour between the end of one low rate dispatch and the
		// start of the next.
		long lowRateDelay = 1000 * 60 * 60;
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling low rate House Keeping Event timer, " + lowRateDelay + "ms");
		}
		// event 1029: house keeping timer event
		fsmContext.lowRateEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(), new FsmEvent(1029));
		fsmContext.lowRateFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(
				fsmContext.lowRateEventDispatcher, initialDelay, lowRateDelay, TimeUnit.MILLISECONDS);
	
		// 1000 * 5 = 5000 ms, five seconds.
		long highRateDelay = 1000 * 5;
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling high rate House Keeping Event timer, " + highRateDelay + "ms");
		}
		fsmContext.highRateEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(), new FsmEvent(1029));
		// The high rate dispatcher is created suspended, and it is kept in the context so other
		// code can change that state.
		fsmContext.highRateEventDispatcher.setSuspended(true);
		fsmContext.highRateFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(
				fsmContext.highRateEventDispatcher, initialDelay, highRateDelay, TimeUnit.MILLISECONDS);
	
	}

	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		// Any throwable from this action is only logged, and null is returned instead of a
		// transition.
		logger.error("Unexpected", t);		
		return null;
	}
}
