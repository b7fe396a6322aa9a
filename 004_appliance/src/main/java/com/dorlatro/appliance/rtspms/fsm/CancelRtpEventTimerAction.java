/*
 * Cancels the pending RTP event timer, waits until its future reports done, and then clears the
 * context field.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CancelRtpEventTimerAction extends FsmBasicAction
{
	private static Logger logger = LoggerFactory
		.getLogger(CancelRtpEventTimerAction.class);
		
	private RtspMediaServerFsmContext fsmContext = null;
	
	public CancelRtpEventTimerAction(RtspMediaServerFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute()
	{
		if (fsmContext.rtpEventFuture != null)
		{
			if (logger.isDebugEnabled()) 
				logger.debug("Cancelling RTP Event timer ...");
			// Passing true lets a task that is already running be interrupted.
			fsmContext.rtpEventFuture.cancel(true);
			// Waits in 500 ms steps; an interrupt is ignored and the loop keeps waiting.
			while (!fsmContext.rtpEventFuture.isDone())
			{
				try {Thread.sleep(500L);} catch (InterruptedException e) {}
			}
			if (logger.isDebugEnabled()) 
				logger.debug("Canceled RTP Event timer");
		}
		fsmContext.rtpEventFuture = null;
	}
	
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected", t);
		return null;
	}
}
