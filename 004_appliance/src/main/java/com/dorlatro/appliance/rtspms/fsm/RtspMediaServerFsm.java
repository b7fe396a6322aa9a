/*
 * Runs the RTSP media server lifecycle as a state machine with five states: initial (id 1),
 * active, broken, shutdown and terminate. getState builds a new state object for an id, and each
 * state's entry action logs an audit notice and returns the actions to run. Each state's getAction
 * maps an event id to an action, a transition, or null when the event is not handled there. All
 * states and actions share one fsmContext, and the public query methods read currentState under
 * the inherited requestLock.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.appliance.audit.log.Notice;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.rtspms.RtspMediaServerConfiguration;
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

public class RtspMediaServerFsm extends Fsm {

	private static Logger logger = LoggerFactory.getLogger(RtspMediaServerFsm.class);
	
	/**
	 * State ids and event ids reuse the same numbers (1025 upward) but never meet: state ids go
	 * only to getState and FsmTransition, and event ids are only compared in getAction.
	 */
	private static final int ACTIVE_STATE_ID = 1025;
	private static final int BROKEN_STATE_ID = 1026;
	private static final int SHUTDOWN_STATE_ID = 1027;
	private static final int TERMINATE_STATE_ID = 1028;

	public static final int START_EVENT_ID = 1025;
	public static final int SHUTDOWN_EVENT_ID = 1026;
	public static final int TERMINATE_EVENT_ID = 1027;
	public static final int CONFIG_UPDATE_EVENT_ID = 1028;
	public static final int LICENCE_EXPIRY_EVENT_ID = 1029;
	public static final int RTP_EVENT_ID = 1030;
	public static final int IDLE_RTSP_SESSIONS_EVENT_ID = 1031;
	
	// State id 1 is the initial state
	private class InitialState extends FsmState {

		public InitialState() {
			super(1);
		}
		
		// --- Entry Action ---
		
		@Override
		protected FsmBasicAction getEntryAction() {
			// noticeBuilder is shared, so newAuditEvent and getAuditEvent must run back to back or
			// another notice could be logged instead.
			logger.info("RTSP Media Server in INITIAL state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_DOWN);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
			return new DeactivateRtspmsAction(fsmContext);
		}

		// --- Event Handlers ---
		
		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			
			case RtspMediaServerFsm.START_EVENT_ID:
				// The action receives a transition to ACTIVE and one to BROKEN.
				return new ActivateRtspmsAction(fsmContext,
						new FsmTransition(ACTIVE_STATE_ID), 
						new FsmTransition(BROKEN_STATE_ID));
			
			// Events other than START are ignored while in the initial state.
			default: return null;
			
			}
		} // getAction
		
	} // InitialState

	private class BrokenState extends FsmState {

		public BrokenState() {
			super(BROKEN_STATE_ID);
		}
		
		// --- Entry Action ---
		
		protected FsmBasicAction getEntryAction() {
			logger.info("RTSP Media Server in BROKEN state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_BROKEN);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
			return new DeactivateRtspmsAction(fsmContext);
		}
		
		// --- Event Handlers ---
		
		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			
			case RtspMediaServerFsm.TERMINATE_EVENT_ID:
				fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
				// Terminate and shutdown both go straight back to state 1, because the broken
				// state's entry has already deactivated the server.
				return new FsmTransitionAction(1);
			
			case RtspMediaServerFsm.SHUTDOWN_EVENT_ID:
				fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
				return new FsmTransitionAction(1);
			
			case RtspMediaServerFsm.CONFIG_UPDATE_EVENT_ID:
				// A config update retries activation, with no transition given for the failure
				// case.
				return new ActivateRtspmsAction(fsmContext,
						new FsmTransition(ACTIVE_STATE_ID), null);

			default: return null;
			
			}
		} // getAction
		
	} // BrokenState
	
	private class ActiveState extends FsmState {
		
		/**
		 * These actions are built once per state and reused for every timer tick, while other
		 * actions are built per event.
		 */
		private OnRtpEventAction onRtpEventAction;
		private EndIdleRtspSessionsAction endIdleRtspSessionsAction;
		
		public ActiveState() {
			super(ACTIVE_STATE_ID);
			onRtpEventAction = new OnRtpEventAction(fsmContext);
			endIdleRtspSessionsAction = new EndIdleRtspSessionsAction(fsmContext);
		}
		
		protected FsmBasicAction getEntryAction() {
			logger.info("RTSP Media Server in ACTIVE state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_UP);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
			// Entry starts both periodic timers, and the exits through terminate and shutdown are
			// responsible for cancelling them again.
			FsmBasicActionSequence actionSequence = new FsmBasicActionSequence();
			actionSequence.add(new ScheduleRtpEventTimerAction(fsmContext));
			actionSequence.add(new ScheduleIdleRtspSessionsEventTimerAction(fsmContext));
			return actionSequence;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			
			case RtspMediaServerFsm.LICENCE_EXPIRY_EVENT_ID:
				fsmContext.noticeBuilder.newAuditEvent(Notice.LICENSE_EXPIRED);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
			// Licence expiry has no break, so it logs LICENSE_EXPIRED and then takes the terminate
			// path.
			case RtspMediaServerFsm.TERMINATE_EVENT_ID:
				// With live sessions, only the idle timer is cancelled: the RTP timer keeps
				// running because TerminateState handles RTP events and cancels that timer on
				// exit. With no sessions, both timers are cancelled here before returning to state
				// 1.
				if (fsmContext.getFsm().getActiveSessionCount() > 0) {
					FsmActionSequence actionSequence = new FsmActionSequence();
					actionSequence.add(new CancelIdleRtspSessionsEventTimerAction(fsmContext));
					actionSequence.add(new FsmTransitionAction(TERMINATE_STATE_ID));
					return actionSequence;
				}
				else {
					fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
					fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
					FsmActionSequence actionSequence = new FsmActionSequence();
					actionSequence.add(new CancelRtpEventTimerAction(fsmContext));
					actionSequence.add(new CancelIdleRtspSessionsEventTimerAction(fsmContext));
					actionSequence.add(new FsmTransitionAction(1));
					return actionSequence;
				}
			
			case RtspMediaServerFsm.SHUTDOWN_EVENT_ID:
				if (fsmContext.getFsm().getActiveSessionCount() > 0) {
					// Both timers keep running into SHUTDOWN, whose exit action cancels them.
					return new FsmTransitionAction(SHUTDOWN_STATE_ID);
				}
				else {
					fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
					fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
					FsmActionSequence actionSequence = new FsmActionSequence();
					actionSequence.add(new CancelRtpEventTimerAction(fsmContext));
					actionSequence.add(new CancelIdleRtspSessionsEventTimerAction(fsmContext));
					actionSequence.add(new FsmTransitionAction(1));
					return actionSequence;
				}
			
			case RtspMediaServerFsm.CONFIG_UPDATE_EVENT_ID:
				return new OnConfigUpdateAction(fsmContext);
			
			case RtspMediaServerFsm.RTP_EVENT_ID:
				return onRtpEventAction;

			case RtspMediaServerFsm.IDLE_RTSP_SESSIONS_EVENT_ID:
				return endIdleRtspSessionsAction;
				
			default: return null;
			
			}
		} // getAction
		
	} // ActiveState
	
	private class ShutdownState extends FsmState {

		private OnRtpEventAction onRtpEventAction;
		private EndIdleRtspSessionsAction endIdleRtspSessionsAction;
		
		public ShutdownState() {
			super(SHUTDOWN_STATE_ID);
			// Unlike in ACTIVE, this RTP action is given a transition back to state 1.
			onRtpEventAction = new OnRtpEventAction(fsmContext, new FsmTransition(1));
			endIdleRtspSessionsAction = new EndIdleRtspSessionsAction(fsmContext);
		}

		protected FsmBasicAction getEntryAction() {
			logger.info("RTSP Media Server in SHUTDOWN state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
			// There is no entry action here, so the timers started in ACTIVE carry on unchanged.
			return null;
		}

		@Override
		protected FsmBasicAction getExitAction() {
			FsmBasicActionSequence actionSequence = new FsmBasicActionSequence();
			actionSequence.add(new CancelRtpEventTimerAction(fsmContext));
			actionSequence.add(new CancelIdleRtspSessionsEventTimerAction(fsmContext));
			return actionSequence;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {

			// Terminate and licence expiry here end all sessions without changing state
			// themselves.
			case RtspMediaServerFsm.TERMINATE_EVENT_ID:
				return new EndAllRtspSessionsAction(fsmContext);
				
			case RtspMediaServerFsm.LICENCE_EXPIRY_EVENT_ID:
				fsmContext.noticeBuilder.newAuditEvent(Notice.LICENSE_EXPIRED);
				fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
				return new EndAllRtspSessionsAction(fsmContext);
			
			case RTP_EVENT_ID:
				return onRtpEventAction;

			case IDLE_RTSP_SESSIONS_EVENT_ID:
				return endIdleRtspSessionsAction;
			
			default: return null;
			
			}
		} // getAction
		
	} // ShutdownState

	private class TerminateState extends FsmState {

		private OnRtpEventAction onRtpEventAction;
		
		public TerminateState() {
			super(TERMINATE_STATE_ID);
			// Only RTP events are handled here; the idle timer was already cancelled in
			// ActiveState before this state was entered.
			onRtpEventAction = new OnRtpEventAction(fsmContext, new FsmTransition(1));
		}

		protected FsmBasicAction getEntryAction() {
			logger.info("RTSP Media Server in TERMINATE state");
			fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
			fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
			return new EndAllRtspSessionsAction(fsmContext);
		}

		@Override
		protected FsmBasicAction getExitAction() {
			return new CancelRtpEventTimerAction(fsmContext);
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId()) {
			
			case RTP_EVENT_ID:
				return onRtpEventAction;
			
			default: return null;
			
			}
		} // getAction
		
	} // TerminateState

	/**
	 * The field initializer runs before the constructor body, so the body can fill in config,
	 * notice builder and log; the other context fields are set elsewhere.
	 */
	private RtspMediaServerFsmContext fsmContext = new RtspMediaServerFsmContext(this);
	
	@Override
	protected FsmState getState(int stateId) {
		// An unknown id yields null.
		switch (stateId) {

		case 1: return new InitialState();
		case RtspMediaServerFsm.ACTIVE_STATE_ID: return new ActiveState();
		case RtspMediaServerFsm.BROKEN_STATE_ID: return new BrokenState();
		case RtspMediaServerFsm.SHUTDOWN_STATE_ID: return new ShutdownState();
		case RtspMediaServerFsm.TERMINATE_STATE_ID: return new TerminateState();
		
		default: return null;
		
		}
	}
	
	public RtspMediaServerFsm(RtspMediaServerConfiguration appConfig) {
		fsmContext.appConfig = appConfig;
		fsmContext.noticeBuilder = new NoticeAuditEventBuilder("trvr.rtspms");
		fsmContext.noticeLog = new AuditLog();
	}
	
	/**
	 * Every state except the initial one counts as active, including BROKEN.
	 */
	public boolean isActive() {
		synchronized (requestLock) {
			return (currentState.getId() != 1);
		}
	}
	
	/**
	 * BROKEN is excluded, so the two count getters below read the session pool only in ACTIVE,
	 * SHUTDOWN or TERMINATE and return 0 otherwise.
	 */
	public boolean isProcessing() {
		synchronized (requestLock) {
			return (currentState.getId() == ACTIVE_STATE_ID) 
					|| (currentState.getId() == SHUTDOWN_STATE_ID) 
					|| (currentState.getId() == TERMINATE_STATE_ID);
		}
	}
	
	public int getLicensedSessionCount() {
		synchronized (requestLock) {
			// isProcessing takes requestLock again, which works because Java monitors are
			// reentrant.
			return isProcessing() ? fsmContext.rtspSessionPool.getMaxSessionCount() : 0;
		}
	}

	public int getActiveSessionCount() {
		synchronized (requestLock) {
			return isProcessing() ? fsmContext.rtspSessionPool.getActiveSessionCount() : 0;
		}
	}

	public String getVersion() {
		synchronized (requestLock) {
			return fsmContext.appConfig.getProperty("version");
		}
	}
} // class RtspMediaServerFsm
