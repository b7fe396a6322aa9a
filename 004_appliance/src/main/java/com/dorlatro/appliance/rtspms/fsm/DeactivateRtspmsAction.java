/*
 * Releases what activation stored in the FSM context, with each step guarded by a null check so it
 * also works after a partial activation. The license timer is cancelled and waited on first, and
 * the session sender is flushed and closed. The RTSP socket is closed before its stack is stopped,
 * the timer and executor are shut down, and the notice log is closed last.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeactivateRtspmsAction extends FsmBasicAction
{
	private static Logger logger = LoggerFactory
		.getLogger(DeactivateRtspmsAction.class);
		
	private RtspMediaServerFsmContext fsmContext = null;
	
	public DeactivateRtspmsAction(RtspMediaServerFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute()
	{
		if (logger.isDebugEnabled()) logger.debug("Deactivating RTSP Media Server ...");
		
		if (fsmContext.licenseEventFuture != null)
		{
			logger.info("Cancelling License Expiry Event timer ...");
			fsmContext.licenseEventFuture.cancel(true);
			// Blocks in 500 ms steps until the cancelled expiry task is done, ignoring interrupts.
			while (!fsmContext.licenseEventFuture.isDone())
			{
				try {Thread.sleep(500L);} catch (InterruptedException e) {}
			}
			logger.info("Canceled License Expiry Event timer");
			fsmContext.licenseEventFuture = null;
		}

		if (fsmContext.sessionTopicSender != null)
		{
			// Flushing before close sends any messages still held in a buffered sender.
			fsmContext.sessionTopicSender.flush();
			fsmContext.sessionTopicSender.close();
			fsmContext.sessionTopicSender = null;
		}
		fsmContext.sessionTopicTracer = null;
		
		if (fsmContext.rtspTcpSocket != null)
		{
			fsmContext.rtspTcpSocket.close();
			fsmContext.rtspTcpSocket = null;
		}
		
		if (fsmContext.rtspStack != null)
		{
			fsmContext.rtspStack.stop();
			fsmContext.rtspStack = null;
		}
		
		if (fsmContext.fsmTimer != null)
		{
			fsmContext.fsmTimer.shutdown();
			fsmContext.fsmTimer = null;	
		}
		
		if (fsmContext.fsmActivityExecutor != null)
		{
			fsmContext.fsmActivityExecutor.shutdown();
			fsmContext.fsmActivityExecutor = null;
		}
		
		// Closed without a null check, because activation reuses this log rather than replacing
		// it.
		fsmContext.noticeLog.close();
		
		if (logger.isDebugEnabled()) logger.debug("RTSP Media Server is no longer active");
	}
	
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected", t);
		return null;
	}
}
