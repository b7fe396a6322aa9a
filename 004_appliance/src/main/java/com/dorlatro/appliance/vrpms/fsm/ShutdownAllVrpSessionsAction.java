/*
 * Asks the session manager in the shared context to shut down every VRP session. It does nothing
 * when no manager is set, and on failure it logs the error and returns no transition.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownAllVrpSessionsAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory
			.getLogger(ShutdownAllVrpSessionsAction.class);

	private VrpMediaServerFsmContext fsmContext;

	public ShutdownAllVrpSessionsAction(
			VrpMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public void execute() {
		// The machine's constructor leaves the session manager null, so this check lets the action
		// run before a manager is attached.
		if (fsmContext.vrpSessionManager == null) {
			return;
		}
		fsmContext.vrpSessionManager.shutdownAllSessions();
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable) {
		logger.error("Unexpected", throwable);
		return null;
	}
}
