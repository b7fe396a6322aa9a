/*
 * Starts a repeating timer on the context's fsmTimer that dispatches FsmEvent 1031 to the FSM. The
 * future is kept in quietEventFuture for CancelQuietEventTimerAction.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleQuietEventTimerAction
	extends FsmBasicAction
{
private static Logger logger = LoggerFactory.getLogger(ScheduleQuietEventTimerAction.class);

private VrpMediaServerFsmContext fsmContext;


	public ScheduleQuietEventTimerAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	@Override
	public void execute()
	{
		// A future left from an earlier schedule is cancelled and waited on first, so this action
		// never leaves two quiet timers running on the context.
		if (fsmContext.quietEventFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale Quiet Event timer ...");
			}
			fsmContext.quietEventFuture.cancel(true);
			while (!fsmContext.quietEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale Quiet Event timer");
			}
		}

		long period = 1000L;
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling Quiet Event timer, " + period + "ms");
		}
		FsmEventDispatcher eventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(),new FsmEvent(1031));
		// Both the initial delay and the interval come from period, so the first dispatch comes
		// 1000 ms after scheduling. Unlike the NIO timer, this uses scheduleAtFixedRate, and it
		// needs the fsmTimer from ActivateVrpmsAction.
		fsmContext.quietEventFuture = fsmContext.fsmTimer.scheduleAtFixedRate(eventDispatcher,period,period,TimeUnit.MILLISECONDS);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		// Logs the throwable and returns a null transition.
		logger.error("Unexpected",t);
		return null;
	}
}
