/*
 * Drives the VRP media server through four states: initial (id 1), active, broken and shutdown.
 * For each incoming event id it picks an action or action sequence, and it logs an audit notice on
 * entry to each state and on shutdown, termination and licence expiry. All states and actions
 * share one VrpMediaServerFsmContext created in the constructor. Entering the active state
 * schedules NIO and quiet timers, and the shutdown and terminate paths cancel them. A shutdown
 * with live sessions passes through the shutdown state, and the query methods read the current
 * state under the base class's requestLock.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.appliance.audit.log.Notice;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.vrpms.VrpMediaServerConfiguration;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmActionSequence;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmBasicActionSequence;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrpMediaServerFsm extends Fsm {

	private static Logger logger = LoggerFactory
			.getLogger(VrpMediaServerFsm.class);

	// Configuring VRPMS can send errors and need to await a repair.

	private static final int ACTIVE_STATE_ID = 1025;
	private static final int BROKEN_STATE_ID = 1026;

	private static final int SHUTDOWN_STATE_ID = 1027;

	/**
	 * The first three event ids reuse the state id values, so START_EVENT_ID is 1025,
	 * SHUTDOWN_EVENT_ID is 1026 and TERMINATE_EVENT_ID is 1027; the remaining events continue at
	 * 1028 to 1031.
	 */
	public static final int START_EVENT_ID = ACTIVE_STATE_ID;
	public static final int SHUTDOWN_EVENT_ID = BROKEN_STATE_ID;
	public static final int TERMINATE_EVENT_ID = SHUTDOWN_STATE_ID;
	public static final int CONFIG_UPDATE_EVENT_ID = 1028;
	public static final int LICENCE_EXPIRY_EVENT_ID = 1029;
	public static final int NIO_EVENT_ID = 1030;
	public static final int QUIET_EVENT_ID = 1031;

	/**
	 * Every inner state class reads this one field, so all actions they build share the same
	 * context.
	 */
	private VrpMediaServerFsmContext fsmContext;

	/**
	 * Entry logs APPLICATION_DOWN and deactivates the server. Only the start event is handled: its
	 * activation carries transitions numbered 1025 and 1026, the ids of the active and broken
	 * states. Any other event gets null.
	 */
	private class InitialState extends FsmState {

		@Override
		protected FsmBasicAction getEntryAction() {
			logger.info("VRP Media Server in INITIAL state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_DOWN);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
					.getAuditEvent());
			return new DeactivateVrpmsAction(fsmContext);
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch (event.getId()) {
			case START_EVENT_ID:
				return new ActivateVrpmsAction(fsmContext, new FsmTransition(
						START_EVENT_ID), new FsmTransition(SHUTDOWN_EVENT_ID));

			}
			return null;
		}

		public InitialState() {
			// 1 is the initial state id
			super(1);
		}
	}

	/**
	 * A configuration update retries activation with only the 1025 transition and a null second
	 * one. Shutdown and terminate each log their own notice and go straight to state 1.
	 */
	private class BrokenState extends FsmState {

		@Override
		protected FsmBasicAction getEntryAction() {
			logger.info("VRP Media Server in BROKEN state");
			fsmContext.noticeBuilder
					.newAuditEvent(Notice.APPLICATION_BROKEN);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
					.getAuditEvent());
			return new DeactivateVrpmsAction(fsmContext);
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch (event.getId()) {
			case CONFIG_UPDATE_EVENT_ID: // configuration maybe fixed
				return new ActivateVrpmsAction(fsmContext, new FsmTransition(
						START_EVENT_ID), null);
			case SHUTDOWN_EVENT_ID:
				fsmContext.noticeBuilder
						.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
						.getAuditEvent());
				return new FsmTransitionAction(1);
			case TERMINATE_EVENT_ID:
				fsmContext.noticeBuilder
						.newAuditEvent(Notice.APPLICATION_TERMINATING);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
						.getAuditEvent());
				return new FsmTransitionAction(1);
			}
			return null;
		}

		public BrokenState() {
			super(BROKEN_STATE_ID);
		}

	}

	/**
	 * The NIO and quiet actions are built once per state object and returned for every matching
	 * event, not rebuilt each time.
	 */
	private class ActiveState extends FsmState {

		private OnQuietEventAction onQuietEventAction;
		private OnNioEventAction onNioEventAction;

		@Override
		protected FsmBasicAction getEntryAction() {
			logger.info("VRP Media Server in ACTIVE state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_UP);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
					.getAuditEvent());

			FsmBasicActionSequence actionSequence = new FsmBasicActionSequence();
			actionSequence.add(new ScheduleNioEventTimerAction(fsmContext));
			actionSequence.add(new ScheduleQuietEventTimerAction(fsmContext));
			return actionSequence;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch (event.getId()) {
			case NIO_EVENT_ID:
				return onNioEventAction;
			case QUIET_EVENT_ID:
				return onQuietEventAction;
			case SHUTDOWN_EVENT_ID:
				// With live sessions, shutdown moves to the shutdown state so they can wind down
				// there. With none, the two timers are cancelled and the machine returns directly
				// to state 1.
				if (getActiveSessionCount() > 0) {
					return new FsmTransitionAction(
							VrpMediaServerFsm.SHUTDOWN_STATE_ID);
				} else {
					fsmContext.noticeBuilder
							.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
					fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
							.getAuditEvent());
					FsmActionSequence actionSequence = new FsmActionSequence();
					actionSequence.add(new CancelNioEventTimerAction(
							fsmContext));
					actionSequence
							.add(new CancelQuietEventTimerAction(fsmContext));
					actionSequence
							.add(new FsmTransitionAction(1));
					return actionSequence;
				}
			// Licence expiry falls through into the terminate path after logging its own notice,
			// so an expiry logs LICENSE_EXPIRED and then APPLICATION_TERMINATING. Sessions are
			// terminated first, then both timers are cancelled, and the transition to state 1
			// comes last.
			case TERMINATE_EVENT_ID:
			case LICENCE_EXPIRY_EVENT_ID:
				if (event.getId() == LICENCE_EXPIRY_EVENT_ID) {
					fsmContext.noticeBuilder
							.newAuditEvent(Notice.LICENSE_EXPIRED);
					fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
							.getAuditEvent());
				}
				fsmContext.noticeBuilder
						.newAuditEvent(Notice.APPLICATION_TERMINATING);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
						.getAuditEvent());

				FsmActionSequence actionSequence = new FsmActionSequence();
				actionSequence.add(new TerminateAllVrpSessionsAction(
						fsmContext));
				actionSequence.add(new CancelNioEventTimerAction(fsmContext));
				actionSequence.add(new CancelQuietEventTimerAction(fsmContext));
				actionSequence.add(new FsmTransitionAction(1));
				return actionSequence;
			// Unlike the broken state, a configuration update here goes to OnConfigUpdateAction
			// instead of retrying activation.
			case CONFIG_UPDATE_EVENT_ID:
				return new OnConfigUpdateAction(fsmContext);
			}
			return null;
		}

		public ActiveState() {
			super(ACTIVE_STATE_ID);
			onNioEventAction = new OnNioEventAction(fsmContext);
			onQuietEventAction = new OnQuietEventAction(fsmContext);
		}

	}

	/**
	 * Entered from the active state while sessions are still live; entry asks them to shut down.
	 * The timers scheduled in the active state are not cancelled on the way in, so the exit action
	 * cancels them whichever event leaves this state.
	 */
	private class ShutdownState extends FsmState {

		private OnQuietEventAction onQuietEventAction;
		private OnNioEventAction onNioEventAction;

		@Override
		protected FsmBasicAction getEntryAction() {
			logger.info("VRP Media Server in SHUTDOWN state");
			fsmContext.noticeBuilder
					.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
					.getAuditEvent());
			return new ShutdownAllVrpSessionsAction(fsmContext);
		}

		@Override
		protected FsmBasicAction getExitAction() {
			FsmBasicActionSequence actionSequence = new FsmBasicActionSequence();
			actionSequence.add(new CancelNioEventTimerAction(fsmContext));
			actionSequence.add(new CancelQuietEventTimerAction(fsmContext));
			return actionSequence;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch (event.getId()) {
			case NIO_EVENT_ID:
				return onNioEventAction;
			case QUIET_EVENT_ID:
				return onQuietEventAction;
			// No explicit timer cancel is needed here because the exit action does it. A second
			// shutdown event is not handled in this state.
			case TERMINATE_EVENT_ID:
			case LICENCE_EXPIRY_EVENT_ID:
				if (event.getId() == LICENCE_EXPIRY_EVENT_ID) {
					fsmContext.noticeBuilder
							.newAuditEvent(Notice.LICENSE_EXPIRED);
					fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
							.getAuditEvent());
				}
				fsmContext.noticeBuilder
						.newAuditEvent(Notice.APPLICATION_TERMINATING);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder
						.getAuditEvent());
				FsmActionSequence actionSequence = new FsmActionSequence();
				actionSequence.add(new TerminateAllVrpSessionsAction(
						fsmContext));
				actionSequence
						.add(new FsmTransitionAction(1));
				return actionSequence;
			}
			return null;
		}

		public ShutdownState() {
			super(SHUTDOWN_STATE_ID);
			// Unlike the active state, these handlers are given a transition to state 1.
			onNioEventAction = new OnNioEventAction(fsmContext,
					new FsmTransition(1));
			onQuietEventAction = new OnQuietEventAction(fsmContext,
					new FsmTransition(1));
		}

	}

	/**
	 * Builds a new state object on every call. Id 1 is the initial state, and any unlisted id
	 * yields null.
	 */
	@Override
	protected FsmState getState(int stateId) {
		switch (stateId) {
		case 1: // initial state
			return new InitialState();
		case ACTIVE_STATE_ID:
			return new ActiveState();
		case BROKEN_STATE_ID:
			return new BrokenState();
		case SHUTDOWN_STATE_ID:
			return new ShutdownState();
		default:
			return null;
		}
	}

	/**
	 * Only the configuration, notice builder and audit log are set here. The session manager,
	 * timers and other context fields stay null after construction, which the session actions
	 * guard against.
	 */
	public VrpMediaServerFsm(VrpMediaServerConfiguration appConfig) {
		this.fsmContext = new VrpMediaServerFsmContext(this);
		fsmContext.appConfig = appConfig;
		fsmContext.noticeBuilder = new NoticeAuditEventBuilder("trvr.vrpms");
		fsmContext.noticeLog = new AuditLog();
	}

	/**
	 * True in every state except initial, so the broken state also counts as active.
	 */
	public boolean isActive() {
		synchronized (requestLock) {
			return (currentState.getId() != 1);
		}
	}

	/**
	 * Only the active and shutdown states count as processing; the broken state does not.
	 */
	public boolean isProcessing() {
		synchronized (requestLock) {
			return (currentState.getId() == ACTIVE_STATE_ID || currentState
					.getId() == SHUTDOWN_STATE_ID);
		}
	}

	/**
	 * Returns 0 outside the processing states, so the session manager is consulted only when
	 * active or shutting down. The nested isProcessing call re-enters requestLock, which Java
	 * monitors permit.
	 */
	public int getLicensedSessionCount() {
		synchronized (requestLock) {
			return isProcessing() ? fsmContext.vrpSessionManager
					.getMaxSessionCount() : 0;
		}
	}

	/**
	 * Also used by the active state to choose between a graceful shutdown and an immediate return
	 * to state 1.
	 */
	public int getActiveSessionCount() {
		synchronized (requestLock) {
			return isProcessing() ? fsmContext.vrpSessionManager
					.getActiveSessionCount() : 0;
		}
	}

	public String getVersion() {
		synchronized (requestLock) {
			return fsmContext.appConfig.getProperty("version");
		}
	}

}
