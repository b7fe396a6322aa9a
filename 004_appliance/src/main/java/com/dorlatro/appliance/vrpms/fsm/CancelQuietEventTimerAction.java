/*
 * Stops the quiet event timer that ScheduleQuietEventTimerAction starts, if one is set, and clears
 * its future in the shared context.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelQuietEventTimerAction
	extends FsmBasicAction
{
private static Logger logger = LoggerFactory.getLogger(CancelQuietEventTimerAction.class);

private VrpMediaServerFsmContext fsmContext;


	public CancelQuietEventTimerAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	@Override
	public void execute()
	{
		if (fsmContext.quietEventFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling Quiet Event timer ...");
			}
			// cancel(true) may interrupt a running dispatch. The loop then polls isDone every 500
			// ms until the future reports finished.
			fsmContext.quietEventFuture.cancel(true);
			while (!fsmContext.quietEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled Quiet Event timer");
			}
		}
		fsmContext.quietEventFuture = null;
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		// Logs the throwable and returns a null transition.
		logger.error("Unexpected",t);
		return null;
	}
}
