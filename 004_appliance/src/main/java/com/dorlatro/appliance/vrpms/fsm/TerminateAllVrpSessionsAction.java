/*
 * Asks the session manager in the shared context to terminate every VRP session. It does nothing
 * when no manager is set, and on failure it logs the error and returns no transition.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminateAllVrpSessionsAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory
			.getLogger(TerminateAllVrpSessionsAction.class);

	private VrpMediaServerFsmContext fsmContext;

	public TerminateAllVrpSessionsAction(
			VrpMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public void execute() {
		// The session manager starts out null in the context, so a terminate that arrives before
		// one is attached is a no-op.
		if (fsmContext.vrpSessionManager == null) {
			return;
		}
		fsmContext.vrpSessionManager.terminateAllSessions();
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable) {
		logger.error("Unexpected", throwable);
		return null;
	}
}
