package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.appliance.ardb.AuditDB;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.log.LogFileAuditEventLogger;
import com.dorlatro.db.DBException;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This action activates the audit house keeper: opens the audit DB 
 * and prepares the house keeping timer. 
 *
 */
class ActivateAuditHouseKeeperAction extends FsmPassFailAction<Object> {

	private static Logger logger = LoggerFactory.getLogger(ActivateAuditHouseKeeperAction.class);

	private AuditHouseKeeperFsmContext fsmContext;

	public ActivateAuditHouseKeeperAction(AuditHouseKeeperFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
	}

	@Override
	public FsmTransition execute(Object o) {
		if (logger.isDebugEnabled()) {logger.debug("Activating Audit House Keeper ...");}

		// notices
		fsmContext.noticeLogger = new IpcAuditEventLogger(
				fsmContext.appConfig.getIpcUri(),
				fsmContext.appConfig.getIpcAuditTopic(),
				fsmContext.appConfig.getIpcAuditTopicClientId());
		fsmContext.noticeLogger.setTraceNotices(fsmContext.appConfig.isIpcAuditTopicTrace());
		fsmContext.noticeLog.removeAllLoggers();
		if (logger.isDebugEnabled()) {
			fsmContext.noticeLog.addLogger(new LogFileAuditEventLogger());
		}
		fsmContext.noticeLog.addLogger(fsmContext.noticeLogger);
		fsmContext.noticeLog.open();
		if (!fsmContext.noticeLog.isLogging()) {
			logger.warn("Audit log is not available - audit events will NOT be created");
		}

		// the watermarks must be in order
		if (fsmContext.appConfig.getDbLowWatermark() >= fsmContext.appConfig.getDbHighWatermark()) {
			logger.error("The DB low watermark must be below the high watermark");
			return fail(o);
		}

		// audit DB
		fsmContext.db = new AuditDB();
		try {
			fsmContext.db.open(fsmContext.appConfig.getDbUri(), fsmContext.appConfig.getDbUser(), fsmContext.appConfig.getDbPassword());
		} catch (DBException | RuntimeException e) {
			logger.error("Cannot access the Audit DB", e);
			return fail(o);
		}
		fsmContext.em = fsmContext.db.createEntityManager(true);
		if (fsmContext.em == null || !fsmContext.em.isOpen()) {
			logger.error("Cannot access the Audit DB");
			return fail(o);
		}
		fsmContext.ps = new AuditEventPersistenceService(fsmContext.em);
		fsmContext.isCapacityPurge = false;

		fsmContext.fsmTimer = new FsmTimer();

		if (logger.isDebugEnabled()) {logger.debug("Audit House Keeper is now active");}
		return pass(o);
	}
}
