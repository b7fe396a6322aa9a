package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to cancel the RTP connect activity future. 
 * <p>
 * <ul>
 * <li> Cancel the RTP connect activity.
 * </ul>
 */
class CancelRtpConnectActivityAction extends FsmBasicAction {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(CancelRtpConnectActivityAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;

	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action. 
	 */
	public CancelRtpConnectActivityAction(RtspED137Part4BRecordingSessionFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	// INTERFACE [FsmBasicAction] IMPLEMENTATION

	@Override
	public void execute() {
		// When no connect activity is pending, only the field reset below runs.
		if (this.fsmContext.rtpConnectFuture != null) {
			if (logger.isDebugEnabled()) logger.debug("Cancelling RTP Connect activity ...");
			// Cancelling with true may interrupt the running activity. The loop then polls every
			// 500 ms and returns only once the future reports done, so that activity is finished
			// before the reference is dropped.
			this.fsmContext.rtpConnectFuture.cancel(true);
			// Wait until the cancelled activity is done.
			while(!this.fsmContext.rtpConnectFuture.isDone()) {
				try {Thread.sleep(500L);} catch (InterruptedException ie) {/* Ignore */}
			}
			if (logger.isDebugEnabled()) logger.debug("Canceled RTP Connect activity");
		}
		// Cleared on both paths, so a later connect starts from an empty slot.
		this.fsmContext.rtpConnectFuture = null;
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable) {
		logger.error("Unexpected", throwable);
		return null;
	}

}
