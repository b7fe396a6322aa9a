/*
 * Tears down what ActivateVrpmsAction placed in the shared context: the license expiry timer, the
 * RTP pipe, the session manager, the session topic sender, the FSM timer and finally the notice
 * log. The timer future, pipe, sender and FSM timer are null-checked, so any of them that
 * activation never created is skipped.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeactivateVrpmsAction
	extends FsmBasicAction
{
private static Logger logger = LoggerFactory.getLogger(DeactivateVrpmsAction.class);

private VrpMediaServerFsmContext fsmContext;


	public DeactivateVrpmsAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	@Override
	public void execute()
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Deactivating VRP Media Server ...");
		}

		if (fsmContext.licenseEventFuture != null) {
			logger.info("Cancelling License Expiry Event timer ...");
			fsmContext.licenseEventFuture.cancel(true);
			while (!fsmContext.licenseEventFuture.isDone()) {
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
			logger.info("Canceled License Expiry Event timer");
			fsmContext.licenseEventFuture = null;
		}
	
		if (fsmContext.rtpPacketPipe != null) {
			try {
				// A close failure is logged and the pipe is still dropped, so teardown carries on.
				fsmContext.rtpPacketPipe.close();
			}
			catch (IOException e) {
				logger.error("Failed to close RTP socket: " + fsmContext.rtpPacketPipe.getLocalSocketAddress(),e);
			}
			fsmContext.rtpPacketPipe = null;
		}
		
		fsmContext.vrpSessionManager = null;

		if (fsmContext.sessionTopicSender != null) {
			// flush runs before close so that anything a buffering sender still holds is pushed
			// out first.
			fsmContext.sessionTopicSender.flush();
			fsmContext.sessionTopicSender.close();
			fsmContext.sessionTopicSender = null;
		}
		fsmContext.sessionTopicTracer = null;

		if (fsmContext.fsmTimer != null) {
			// The FSM timer is shut down after the license future is cancelled and the sender is
			// closed.
			fsmContext.fsmTimer.shutdown();
			fsmContext.fsmTimer = null;
		}

		fsmContext.noticeLog.close();

		if (logger.isDebugEnabled()) {
			logger.debug("VRP Media Server is no longer active");
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected",t);
		return null;
	}
}
