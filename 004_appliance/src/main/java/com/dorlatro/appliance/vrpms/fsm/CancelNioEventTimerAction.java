/*
 * Stops the repeating NIO event timer that ScheduleNioEventTimerAction starts, if one is set, and
 * clears its future in the shared context.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelNioEventTimerAction
	extends FsmBasicAction
{
private static Logger logger = LoggerFactory.getLogger(CancelNioEventTimerAction.class);

private VrpMediaServerFsmContext fsmContext;


	public CancelNioEventTimerAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	@Override
	public void execute()
	{
		if (fsmContext.nioEventFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling NIO Event timer ...");
			}
			// cancel(true) may interrupt a running dispatch. The loop then polls isDone every 500
			// ms until the future reports finished.
			fsmContext.nioEventFuture.cancel(true);
			while (!fsmContext.nioEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled NIO Event timer");
			}
		}
		fsmContext.nioEventFuture = null;
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		// Logs the throwable and returns a null transition.
		logger.error("Unexpected",t);
		return null;
	}
}
