/*
 * Cancels the pending idle RTSP sessions timer and blocks until its future reports done, then
 * clears the field so later actions see no pending timer.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelIdleRtspSessionsEventTimerAction extends FsmBasicAction
{
	private static Logger logger = LoggerFactory
		.getLogger(CancelIdleRtspSessionsEventTimerAction.class);
		
	private RtspMediaServerFsmContext fsmContext = null;
	
	public CancelIdleRtspSessionsEventTimerAction(
		RtspMediaServerFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute()
	{
		if (fsmContext.idleRtspSessionsFuture != null)
		{
			if (logger.isDebugEnabled()) 
				logger.debug("Cancelling Idle RTSP Sessions Event timer ...");
			fsmContext.idleRtspSessionsFuture.cancel(true);
			// Polls every 500 ms until done; an interrupt of this thread is swallowed and the wait
			// goes on.
			while (!fsmContext.idleRtspSessionsFuture.isDone())
			{
				try {Thread.sleep(500L);} catch (InterruptedException e) {}
			}
			if (logger.isDebugEnabled()) 
				logger.debug("Canceled Idle RTSP Sessions Event timer");
		}
		// Cleared even when it was already null.
		fsmContext.idleRtspSessionsFuture = null;
	}
	
	/**
	 * Logs the throwable and returns null in place of a transition.
	 */
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected", t);
		return null;
	}
}
