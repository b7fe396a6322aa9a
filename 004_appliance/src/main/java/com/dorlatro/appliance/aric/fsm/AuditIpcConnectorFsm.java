package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.appliance.aric.AuditIpcConnectorConfiguration;
import com.dorlatro.appliance.audit.log.Notice;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The Audit IPC Connector FSM: INITIAL, ACTIVE (audit messages are 
 * stored in the audit DB) and BROKEN.
 *
 */
public class AuditIpcConnectorFsm extends Fsm {
	private static Logger logger = LoggerFactory.getLogger(AuditIpcConnectorFsm.class);

	private static final int ACTIVE_STATE_ID = 1025;
	private static final int BROKEN_STATE_ID = 1026;

	public static final int START_EVENT_ID = 1025;
	public static final int SHUTDOWN_EVENT_ID = 1026;
	public static final int TERMINATE_EVENT_ID = 1027;
	public static final int CONFIG_UPDATE_EVENT_ID = 1028;
	public static final int AUDIT_MESSAGE_EVENT_ID = 1029;

	private AuditIpcConnectorFsmContext fsmContext = new AuditIpcConnectorFsmContext(this);

	private void logNotice(Notice notice) {
		fsmContext.noticeBuilder.newAuditEvent(notice);
		fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
	}

	private class InitialState extends FsmState {
		protected FsmBasicAction getEntryAction() {
			logger.info("Audit IPC Connector in INITIAL state");
			logNotice(Notice.APPLICATION_DOWN);
			return new DeactivateAuditIpcConnectorAction(fsmContext);
		}

		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			case START_EVENT_ID:
				return new ActivateAuditIpcConnectorAction(fsmContext,
						new FsmTransition(ACTIVE_STATE_ID),
						new FsmTransition(BROKEN_STATE_ID));
			}
			return null;
		}

		public InitialState() {
			super(1);
		}
	}

	private class BrokenState extends FsmState {
		protected FsmBasicAction getEntryAction() {
			logger.info("Audit IPC Connector in BROKEN state");
			logNotice(Notice.APPLICATION_BROKEN);
			return new DeactivateAuditIpcConnectorAction(fsmContext);
		}

		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			case SHUTDOWN_EVENT_ID:
				logNotice(Notice.APPLICATION_SHUTINGDOWN);
				return new FsmTransitionAction(1);
			case TERMINATE_EVENT_ID:
				logNotice(Notice.APPLICATION_TERMINATING);
				return new FsmTransitionAction(1);
			case CONFIG_UPDATE_EVENT_ID:
				return new ActivateAuditIpcConnectorAction(fsmContext,
						new FsmTransition(ACTIVE_STATE_ID), null);
			}
			return null;
		}

		public BrokenState() {
			super(BROKEN_STATE_ID);
		}
	}

	private class ActiveState extends FsmState {
		private OnAuditIpcMessageAction onAuditIpcMessageAction;

		protected FsmBasicAction getEntryAction() {
			logger.info("Audit IPC Connector in ACTIVE state");
			logNotice(Notice.APPLICATION_UP);
			return null;
		}

		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			case SHUTDOWN_EVENT_ID:
				logNotice(Notice.APPLICATION_SHUTINGDOWN);
				return new FsmTransitionAction(1);
			case TERMINATE_EVENT_ID:
				logNotice(Notice.APPLICATION_TERMINATING);
				return new FsmTransitionAction(1);
			case CONFIG_UPDATE_EVENT_ID:
				return new OnConfigUpdateAction(fsmContext);
			case AUDIT_MESSAGE_EVENT_ID:
				return onAuditIpcMessageAction;
			}
			return null;
		}

		public ActiveState() {
			super(ACTIVE_STATE_ID);
			onAuditIpcMessageAction = new OnAuditIpcMessageAction(fsmContext);
		}
	}

	@Override
	protected FsmState getState(int stateId) {
		switch (stateId) {
		case 1:
			return new InitialState();
		case ACTIVE_STATE_ID:
			return new ActiveState();
		case BROKEN_STATE_ID:
			return new BrokenState();
		}
		return null;
	}

	public AuditIpcConnectorFsm(AuditIpcConnectorConfiguration appConfig) {
		fsmContext.appConfig = appConfig;
		fsmContext.noticeBuilder = new NoticeAuditEventBuilder("trvr.aric");
		fsmContext.noticeLog = new AuditLog();
	}

	public boolean isActive() {
		synchronized (requestLock) {
			return (currentState.getId() != 1);
		}
	}

	public boolean isProcessing() {
		synchronized (requestLock) {
			return (currentState.getId() == ACTIVE_STATE_ID);
		}
	}

	public String getVersion() {
		synchronized (requestLock) {
			return fsmContext.appConfig.getProperty("version");
		}
	}
}
