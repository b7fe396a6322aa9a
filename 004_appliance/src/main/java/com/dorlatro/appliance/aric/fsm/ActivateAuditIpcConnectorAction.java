package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.appliance.ardb.AuditDB;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.log.LogFileAuditEventLogger;
import com.dorlatro.db.DBException;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessageDispatcher;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageReceiverTimer;
import com.dorlatro.ipc.IpcMessageTracer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This action activates the IPC audit connector: opens the audit DB and 
 * subscribes to the audit IPC topic. 
 *
 */
class ActivateAuditIpcConnectorAction extends FsmPassFailAction<Object> {

	private static Logger logger = LoggerFactory.getLogger(ActivateAuditIpcConnectorAction.class);

	/** Milliseconds each poll of the audit topic waits for messages */
	private static final long IPC_POLL_TIMEOUT = 500;
	/** Milliseconds between two polls of the audit topic */
	private static final long IPC_POLL_DELAY = 10;

	private AuditIpcConnectorFsmContext fsmContext;

	public ActivateAuditIpcConnectorAction(AuditIpcConnectorFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
	}

	@Override
	public FsmTransition execute(Object o) {
		if (logger.isDebugEnabled()) {logger.debug("Activating Audit IPC Connector ...");}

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
		fsmContext.sourceTimeStampMap = new HashMap<>();

		// audit IPC topic
		fsmContext.ipcAuditTopicTracer = new IpcMessageTracer(fsmContext.appConfig.isIpcAuditTopicTrace());
		try {
			URI ipcUri = new URI(fsmContext.appConfig.getIpcUri());
			fsmContext.ipcAuditTopicReceiver = new IpcMessageReceiverFactory().getReceiver(
					ipcUri,
					fsmContext.appConfig.getIpcAuditTopic(),
					fsmContext.appConfig.getIpcAuditTopicClientId(),
					fsmContext.appConfig.getIpcAuditTopicGroupId());
			fsmContext.ipcAuditTopicReceiver.open();
		} catch (URISyntaxException | IpcException e) {
			logger.error("Cannot create an IPC consumer for the audit topic", e);
			return fail(o);
		}
		fsmContext.ipcReceiverTimer = new IpcMessageReceiverTimer();
		fsmContext.ipcAuditTopicDispatcherFuture = fsmContext.ipcReceiverTimer.scheduleWithFixedDelay(
				new IpcMessageDispatcher(fsmContext.ipcAuditTopicReceiver, new AuditTopicMessageListener(fsmContext), IPC_POLL_TIMEOUT),
				0, IPC_POLL_DELAY, TimeUnit.MILLISECONDS);

		if (logger.isDebugEnabled()) {logger.debug("Audit IPC Connector is now active");}
		return pass(o);
	}
}
