package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to perform the termination processing.
 * <p>
 * <ul>
 * <li> Stop accumulating RTP packets, if required.
 * <li> Update the meta-data end time, duration, and reason
 * <li> Notify the Session with an END/Terminated IPC message
 * </ul>
 */
class OnRtspExceptionAction extends FsmGenericAction<Throwable> {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(OnRtspExceptionAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;

	private FsmTransition doneTransition;
	
	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action. 
	 */
	public OnRtspExceptionAction(RtspED137Part4BRecordingSessionFsmContext fsmContext, FsmTransition doneTransition) {
		this.fsmContext = fsmContext;
		this.doneTransition = doneTransition;
	}

	// INTERFACE [FsmGenericAction] IMPLEMENTATION

	@Override
	public FsmTransition execute(Throwable throwable) {
		// This logs the cause and then runs the full end processing with reason TERMINATED, so the
		// streams are stopped and the END message is sent.
		LogUtility.warn(logger, this.fsmContext.sessionId, "Unexpected problem for ED-137/4C Session", throwable);
		// Note: This is an unexpected/unknown problem.
		// Terminate the session.
		EndProcessingAction endAction = new EndProcessingAction(this.fsmContext, null, SessionEndReason.TERMINATED);
		endAction.execute(true);
		
		return this.doneTransition;
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable, Throwable exception) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", throwable);
		return this.doneTransition;
	}

}
