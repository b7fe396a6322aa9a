package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This action is used when the audit house keeper FSM is 
 * deactivated. 
 *
 */
class DeactivateAuditHouseKeeperAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(DeactivateAuditHouseKeeperAction.class);

	private AuditHouseKeeperFsmContext fsmContext;

	public DeactivateAuditHouseKeeperAction(AuditHouseKeeperFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public void execute() {
		if (logger.isDebugEnabled()) {logger.debug("Deactivating Audit House Keeper ...");}

		// release the house keeping timers
		if (fsmContext.lowRateFuture != null) {
			fsmContext.lowRateFuture.cancel(false);
			fsmContext.lowRateFuture = null;
		}
		if (fsmContext.highRateFuture != null) {
			fsmContext.highRateFuture.cancel(false);
			fsmContext.highRateFuture = null;
		}
		fsmContext.lowRateEventDispatcher = null;
		fsmContext.highRateEventDispatcher = null;
		if (fsmContext.fsmTimer != null) {
			fsmContext.fsmTimer.shutdown();
			fsmContext.fsmTimer = null;
		}
		// release database resources
		if (fsmContext.em != null) {
			fsmContext.em.close();
			fsmContext.em = null;
		}
		fsmContext.ps = null;
		if (fsmContext.db != null) {
			fsmContext.db.close();
			fsmContext.db = null;
		}
		// release notice resources
		fsmContext.noticeLog.close();

		if (logger.isDebugEnabled()) {logger.debug("Audit House Keeper is no longer active");}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
