/*
 * Starts a repeating timer on the context's fsmTimer that dispatches FsmEvent 1030 to the FSM. The
 * future is kept in nioEventFuture for CancelNioEventTimerAction.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleNioEventTimerAction
	extends FsmBasicAction
{
private static Logger logger = LoggerFactory.getLogger(ScheduleNioEventTimerAction.class);

private VrpMediaServerFsmContext fsmContext;


	public ScheduleNioEventTimerAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	@Override
	public void execute()
	{
		// A future left from an earlier schedule is cancelled and waited on first, so this action
		// never leaves two NIO timers running on the context.
		if (fsmContext.nioEventFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale NIO Event timer ...");
			}
			fsmContext.nioEventFuture.cancel(true);
			while (!fsmContext.nioEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale NIO Event timer");
			}
		}

		long period = 100L;
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling NIO Event timer, " + period + "ms");
		}
		FsmEventDispatcher eventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(),new FsmEvent(1030));
		// The initial delay is the literal 100, not period, so changing period alone leaves the
		// first dispatch at 100 ms. This needs the fsmTimer from ActivateVrpmsAction.
		fsmContext.nioEventFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(eventDispatcher,100,period,TimeUnit.MILLISECONDS);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		// Logs the throwable and returns a null transition.
		logger.error("Unexpected",t);
		return null;
	}
}
