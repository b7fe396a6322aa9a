package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This action is used when the IPC audit connector FSM is 
 * deactivated. 
 *
 */
class DeactivateAuditIpcConnectorAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(DeactivateAuditIpcConnectorAction.class);

	private AuditIpcConnectorFsmContext fsmContext;

	/**
	 * Constructor
	 * @param fsmContext FSM state data
	 */
	public DeactivateAuditIpcConnectorAction(AuditIpcConnectorFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public void execute() {		
		if (logger.isDebugEnabled()) {logger.debug("Deactivating Audit IPC Connector ...");}
		
		// release IPC receiver and related components
		if (fsmContext.ipcReceiverTimer != null) {
			// The future is cancelled without interrupting, so a dispatch already running
			// finishes. The future must be set whenever the timer is.
			fsmContext.ipcAuditTopicDispatcherFuture.cancel(false); // no need to wait for the timer
			fsmContext.ipcReceiverTimer.shutdown();
			fsmContext.ipcAuditTopicDispatcherFuture = null;
			fsmContext.ipcReceiverTimer = null;
		}
		// The receiver is closed only after the timer stops scheduling dispatches against it.
		if (fsmContext.ipcAuditTopicReceiver != null) {
			fsmContext.ipcAuditTopicReceiver.close();
			fsmContext.ipcAuditTopicReceiver = null;
		}
		fsmContext.ipcAuditTopicTracer = null;		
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
		// clean-up 
		if (fsmContext.sourceTimeStampMap != null) {
			// Dropping the stored timestamps sends each source's first message after the next
			// activation through the database duplicate lookup.
			fsmContext.sourceTimeStampMap.clear();
			fsmContext.sourceTimeStampMap = null;
		}
		// release notice resources
		fsmContext.noticeLog.close();
		
		if (logger.isDebugEnabled()) {logger.debug("Audit IPC Connector is no longer active");}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		// Failures are logged, not rethrown. Anything after the failing step stays unreleased.
		logger.error("Unexpected", t);
		return null;
	}
}
