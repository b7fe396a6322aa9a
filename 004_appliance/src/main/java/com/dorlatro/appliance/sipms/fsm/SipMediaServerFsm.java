/*
 * Runs the SIP Media Server lifecycle as a state machine of six states: the initial state (id 1),
 * ACTIVE, BROKEN, SHUTDOWN, TERMINATE and DEREGISTER. Each nested state may supply entry and exit
 * actions, and its getAction maps an incoming event id to an action, a transition or null.
 * getState builds a new state object on every call. All states share one SipMediaServerFsmContext.
 * Its session map (suaMap) and registration map (ruaMap) decide whether a shutdown or terminate
 * passes through SHUTDOWN, TERMINATE or DEREGISTER, or goes straight back to state 1. The public
 * query methods read currentState and the context while holding requestLock.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.audit.log.Notice;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.sipms.SipMediaServerConfiguration;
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

/**
 * The Finite State Machine (FSM) controlling the SIP Media Server.
 * Maintains the Maps of Session User Agents (SUA) and processes the events received from the SIP
 * stack and internal coded events.
 */
public class SipMediaServerFsm extends Fsm {

  private static Logger logger = LoggerFactory.getLogger(SipMediaServerFsm.class);

  /**
   * State ids are private and separate from the public event ids below, even though the two ranges
   * use the same numbers; the initial state uses the literal 1 instead of a constant.
   */
  private static final int ACTIVE_STATE_ID = 0x0401; // Decimal 1025
  private static final int BROKEN_STATE_ID = 0x0402;
  private static final int SHUTDOWN_STATE_ID = 0x0403;
  private static final int TERMINATE_STATE_ID = 0x0404;
  private static final int DEREGISTER_STATE_ID = 0x0405;

  /**
   * Public so that code outside the FSM can raise events with these ids; each state's getAction
   * switches on them.
   */
  public static final int START_EVENT_ID = 0x0401;
  public static final int SHUTDOWN_EVENT_ID = 0x0402;
  public static final int TERMINATE_EVENT_ID = 0x0403;
  public static final int CONFIG_UPDATE_EVENT_ID = 0x0404;
  public static final int LICENCE_EXPIRY_EVENT_ID = 0x0405;
  public static final int SIP_REQUEST_EVENT_ID = 0x0406;
  public static final int SIP_RESPONSE_EVENT_ID = 0x0407;
  public static final int SIP_TX_END_EVENT_ID = 0x0408;
  public static final int SIP_DLG_END_EVENT_ID = 0x0409;
  public static final int SIP_TIMEOUT_EVENT_ID = 0x040A;
  public static final int SIP_IOEXCEPTION_EVENT_ID = 0x040B;
  public static final int RTP_EVENT_ID = 0x040C;
  public static final int REGISTER_EVENT_ID = 0x040D;

  /**
   * Built in a field initializer, so it exists before the constructor body fills in appConfig and
   * the notice objects; every nested state reaches it through the enclosing instance.
   */
  private SipMediaServerFsmContext fsmContext = new SipMediaServerFsmContext(this);

  private class InitialState extends FsmState {

    /**
     * Runs each time the initial state is entered: it records APPLICATION_DOWN, then hands back a
     * deactivate action.
     */
    protected FsmBasicAction getEntryAction() {

      logger.info("SIP Media Server in INITIAL state");

      // Transition the SIPMS application to a DOWN state
      fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_DOWN);
      // The builder holds a single current event shared by all states, so newAuditEvent must come
      // before getAuditEvent, or the previous notice would be logged again.
      fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

      return new DeactivateSipmsAction(fsmContext);
    }

    protected FsmAction getAction(FsmEvent<?> e) {

      switch (e.getId()) {
      case START_EVENT_ID:

        // START gives the activate action both the ACTIVE and the BROKEN transitions; the action
        // itself decides which one is taken.
        return new ActivateSipmsAction(fsmContext, new FsmTransition(ACTIVE_STATE_ID),
            new FsmTransition(BROKEN_STATE_ID));

      default:
        // Returning null is the convention every state here uses for event ids it does not handle.
        return null;
      }
    }

    public InitialState() {
      // Id 1 must match case 1 in getState and the checks in isActive.
      super(1);
    }
  }

  private class BrokenState extends FsmState {

    protected FsmBasicAction getEntryAction() {

      logger.info("SIP Media Server in BROKEN state");

      // Transition the SIPMS application to a BROKEN state
      fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_BROKEN);
      fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

      // BROKEN deactivates the application just as the initial state does; it differs in the
      // notice it logs and in the events it accepts.
      return new DeactivateSipmsAction(fsmContext);
    }

    protected FsmAction getAction(FsmEvent<?> e) {

      switch (e.getId()) {
      case SHUTDOWN_EVENT_ID:

        // Transition the SIPMS application to a SHUTINGDOWN state
        fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
        fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

        // In BROKEN, both shutdown and terminate go straight to state 1 after logging, because
        // nothing is running that needs to be ended.
        return new FsmTransitionAction(1);

      case TERMINATE_EVENT_ID:

        // Transition the SIPMS application to a TERMINATING state
        fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
        fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

        return new FsmTransitionAction(1);

      case CONFIG_UPDATE_EVENT_ID:

        // A configuration update retries activation with only the ACTIVE transition; the second
        // argument is null, unlike the START case in the initial state.
        return new ActivateSipmsAction(fsmContext, new FsmTransition(ACTIVE_STATE_ID), null);

      default:
        return null;
      }
    }

    public BrokenState() {
      super(BROKEN_STATE_ID);
    }
  }

  private class ActiveState extends FsmState {

    /**
     * One action instance per event type is created with the state and returned for every matching
     * event, so any data an action keeps carries over between events while this state object
     * lives.
     */
    private OnSipRequestAction onSipRequestAction;
    private OnSipResponseAction onSipResponseAction;
    private OnSipTimeoutAction onSipTimeoutAction;
    private OnSipTransactionTerminatedAction onSipTransactionTerminatedAction;
    private OnSipDialogTerminatedAction onSipDialogTerminatedAction;
    private OnSipIOExceptionAction onSipIOExceptionAction;
    private OnRtpEventAction onRtpEventAction;
    private OnRegisterEventAction onRegisterEventAction;

    protected FsmBasicAction getEntryAction() {

      logger.info("SIP Media Server in ACTIVE state");

      // Transition the SIPMS application to an UP state
      fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_UP);
      fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

      // Schedule the periodic RTP event timer
      FsmBasicActionSequence actionSequence = new FsmBasicActionSequence();

      // The RTP timer is always scheduled; the register timer is scheduled only when ruaMap
      // already has entries at entry time.
      actionSequence.add(new ScheduleRtpEventTimerAction(fsmContext));

      // Schedule the periodic timer used by the RUA (Register Agent)
      if (!fsmContext.ruaMap.isEmpty()) {

        actionSequence.add(new ScheduleRegisterEventTimerAction(fsmContext));
      }

      return actionSequence;
    }

    protected FsmAction getAction(FsmEvent<?> e) {

      switch (e.getId()) {
      case SHUTDOWN_EVENT_ID:

        // If there are active sessions then transition to a shutdown state
        if (!fsmContext.suaMap.isEmpty()) {

          // Sessions remain, so control passes to SHUTDOWN; that state's exit action cancels the
          // RTP timer, which this branch does not cancel itself.
          return new FsmTransitionAction(SHUTDOWN_STATE_ID);
        }

        // Transition the SIPMS application back to the initial state
        else {
          // Transition the SIPMS application to a SHUTINGDOWN state
          fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
          fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

          // No sessions: the RTP timer cancel is placed first. With registrations present, the
          // register timer is left running, because DEREGISTER relies on REGISTER events for its
          // 30-second give-up check. Otherwise the register timer is cancelled and control returns
          // to state 1.
          FsmActionSequence actionSequence = new FsmActionSequence();

          actionSequence.add(new CancelRtpEventTimerAction(fsmContext));

          if (!fsmContext.ruaMap.isEmpty()) {

            actionSequence.add(new FsmTransitionAction(DEREGISTER_STATE_ID));
          } else {

            actionSequence.add(new CancelRegisterEventTimerAction(fsmContext));

            actionSequence.add(new FsmTransitionAction(1));
          }

          return actionSequence;
        }

      // Same decision as SHUTDOWN_EVENT_ID, except that remaining sessions lead to TERMINATE and
      // the notice is TERMINATING.
      case TERMINATE_EVENT_ID:

        // If there are active sessions then transition to a terminate state
        if (!fsmContext.suaMap.isEmpty()) {

          return new FsmTransitionAction(TERMINATE_STATE_ID);
        }

        // Transition the SIPMS application back to the initial state
        else {
          // Transition the SIPMS application to a TERMINATING state
          fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
          fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

          FsmActionSequence actionSequence = new FsmActionSequence();

          actionSequence.add(new CancelRtpEventTimerAction(fsmContext));

          if (!fsmContext.ruaMap.isEmpty()) {

            actionSequence.add(new FsmTransitionAction(DEREGISTER_STATE_ID));
          } else {

            actionSequence.add(new CancelRegisterEventTimerAction(fsmContext));

            actionSequence.add(new FsmTransitionAction(1));
          }

          return actionSequence;
        }

      case CONFIG_UPDATE_EVENT_ID:

        return new OnConfigUpdateAction(fsmContext);

      case LICENCE_EXPIRY_EVENT_ID:

        // LICENSE_EXPIRED is logged first, so when no sessions remain both this notice and
        // TERMINATING are written.
        fsmContext.noticeBuilder.newAuditEvent(Notice.LICENSE_EXPIRED);
        fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

        // Handled as a terminate: active sessions go to the TERMINATE state
        if (!fsmContext.suaMap.isEmpty()) {

          return new FsmTransitionAction(TERMINATE_STATE_ID);
        }

        // Transition the SIPMS application back to the initial state
        else {
          // Transition the SIPMS application to a TERMINATING state
          fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
          fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

          FsmActionSequence actionSequence = new FsmActionSequence();

          actionSequence.add(new CancelRtpEventTimerAction(fsmContext));

          if (!fsmContext.ruaMap.isEmpty()) {

            actionSequence.add(new FsmTransitionAction(DEREGISTER_STATE_ID));
          } else {

            actionSequence.add(new CancelRegisterEventTimerAction(fsmContext));

            actionSequence.add(new FsmTransitionAction(1));
          }

          return actionSequence;
        }

      case SIP_REQUEST_EVENT_ID:

        // SIP, RTP and register events go to the shared action instances created in the
        // constructor.
        return onSipRequestAction;

      case SIP_RESPONSE_EVENT_ID:

        return onSipResponseAction;

      case SIP_TX_END_EVENT_ID:

        return onSipTransactionTerminatedAction;

      case SIP_DLG_END_EVENT_ID:

        return onSipDialogTerminatedAction;

      case SIP_TIMEOUT_EVENT_ID:

        return onSipTimeoutAction;

      case SIP_IOEXCEPTION_EVENT_ID:

        return onSipIOExceptionAction;

      case RTP_EVENT_ID:

        return onRtpEventAction;

      case REGISTER_EVENT_ID:

        return onRegisterEventAction;

      default:
        return null;
      }
    }

    public ActiveState() {
      super(ACTIVE_STATE_ID);

      // The boolean is the only constructor argument that differs between states: false here, true
      // in SHUTDOWN and TERMINATE.
      onSipRequestAction = new OnSipRequestAction(fsmContext, false);
      onSipResponseAction = new OnSipResponseAction(fsmContext);
      onSipTimeoutAction = new OnSipTimeoutAction(fsmContext);
      onSipTransactionTerminatedAction = new OnSipTransactionTerminatedAction(fsmContext);
      onSipDialogTerminatedAction = new OnSipDialogTerminatedAction(fsmContext);
      onSipIOExceptionAction = new OnSipIOExceptionAction(fsmContext);
      onRtpEventAction = new OnRtpEventAction(fsmContext);
      onRegisterEventAction = new OnRegisterEventAction(fsmContext);
    }
  }

  private class ShutdownState extends FsmState {

    private OnSipRequestAction onSipRequestAction;
    private OnSipResponseAction onSipResponseAction;
    private OnSipTimeoutAction onSipTimeoutAction;
    private OnSipTransactionTerminatedAction onSipTransactionTerminatedAction;
    private OnSipDialogTerminatedAction onSipDialogTerminatedAction;
    private OnSipIOExceptionAction onSipIOExceptionAction;
    private OnRtpEventAction onRtpEventAction;
    private OnRegisterEventAction onRegisterEventAction;

    protected FsmBasicAction getEntryAction() {

      logger.info("SIP Media Server in SHUTDOWN state");

      // Transition the SIPMS application to a SHUTDOWN state
      fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
      fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

      // Registration sessions are ended on entry; if none exist, no entry action is returned.
      if (!fsmContext.ruaMap.isEmpty()) {

        return new EndAllRegisterSessionsAction(fsmContext);
      }

      return null;
    }

    /**
     * Cancels the RTP timer that ACTIVE scheduled, since the path from ACTIVE into SHUTDOWN does
     * not cancel it.
     */
    protected FsmBasicAction getExitAction() {

      // Cancel all scheduled timer events for this state
      return new CancelRtpEventTimerAction(fsmContext);
    }

    protected FsmAction getAction(FsmEvent<?> e) {

      switch (e.getId()) {
      case TERMINATE_EVENT_ID:

        // A terminate during shutdown ends every SIP session but returns no transition, so the
        // state does not change here.
        return new EndAllSipSessionsAction(fsmContext);

      case LICENCE_EXPIRY_EVENT_ID:

        fsmContext.noticeBuilder.newAuditEvent(Notice.LICENSE_EXPIRED);
        fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
        // The break leaves the switch and falls through to the EndAllSipSessionsAction returned
        // after it.
        break;

      case SIP_REQUEST_EVENT_ID:

        return onSipRequestAction;

      case SIP_RESPONSE_EVENT_ID:

        return onSipResponseAction;

      case SIP_TX_END_EVENT_ID:

        return onSipTransactionTerminatedAction;

      case SIP_DLG_END_EVENT_ID:

        return onSipDialogTerminatedAction;

      case SIP_TIMEOUT_EVENT_ID:

        return onSipTimeoutAction;

      case SIP_IOEXCEPTION_EVENT_ID:

        return onSipIOExceptionAction;

      case RTP_EVENT_ID:

        // If there are register sessions transition to the deregister state and
        // clean up on any register response, timeout or IO exception
        if (!fsmContext.ruaMap.isEmpty()) {

          // The target is reset on every RTP event so that it follows the current ruaMap. For
          // example, with two registrations the target is DEREGISTER, and with none it is state 1.
          // The action decides when to use it.
          onRtpEventAction.setLastUaTransition(new FsmTransition(DEREGISTER_STATE_ID));
        } else {

          onRtpEventAction.setLastUaTransition(new FsmTransition(1));
        }

        return onRtpEventAction;

      case REGISTER_EVENT_ID:

        return onRegisterEventAction;

      default:
        return null;
      }

      // A licence expiry ends all SIP sessions, like a terminate
      return new EndAllSipSessionsAction(fsmContext);
    }

    public ShutdownState() {
      super(SHUTDOWN_STATE_ID);

      onSipRequestAction = new OnSipRequestAction(fsmContext, true);
      onSipResponseAction = new OnSipResponseAction(fsmContext);
      onSipTimeoutAction = new OnSipTimeoutAction(fsmContext);
      onSipTransactionTerminatedAction = new OnSipTransactionTerminatedAction(fsmContext);
      onSipDialogTerminatedAction = new OnSipDialogTerminatedAction(fsmContext);
      onSipIOExceptionAction = new OnSipIOExceptionAction(fsmContext);
      onRtpEventAction = new OnRtpEventAction(fsmContext);
      onRegisterEventAction = new OnRegisterEventAction(fsmContext);
    }
  }

  private class TerminateState extends FsmState {

    private OnSipRequestAction onSipRequestAction;
    private OnSipResponseAction onSipResponseAction;
    private OnSipTimeoutAction onSipTimeoutAction;
    private OnSipTransactionTerminatedAction onSipTransactionTerminatedAction;
    private OnSipDialogTerminatedAction onSipDialogTerminatedAction;
    private OnSipIOExceptionAction onSipIOExceptionAction;
    private OnRtpEventAction onRtpEventAction;
    private OnRegisterEventAction onRegisterEventAction;

    /**
     * SIP sessions are added to the sequence before registration sessions; the registration step
     * is added only when ruaMap is non-empty.
     */
    protected FsmBasicAction getEntryAction() {

      logger.info("SIP Media Server in TERMINATE state");

      // Transition the SIPMS application to a TERMINATING state
      fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_TERMINATING);
      fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());

      FsmBasicActionSequence actionSequence = new FsmBasicActionSequence();

      actionSequence.add(new EndAllSipSessionsAction(fsmContext));

      if (!fsmContext.ruaMap.isEmpty()) {

        actionSequence.add(new EndAllRegisterSessionsAction(fsmContext));
      }

      return actionSequence;
    }

    /**
     * Cancels the RTP timer that ACTIVE scheduled, since the path from ACTIVE into TERMINATE does
     * not cancel it.
     */
    protected FsmBasicAction getExitAction() {

      // Cancel all scheduled timer events for this state
      return new CancelRtpEventTimerAction(fsmContext);
    }

    protected FsmAction getAction(FsmEvent<?> e) {

      switch (e.getId()) {
      case LICENCE_EXPIRY_EVENT_ID:

        fsmContext.noticeBuilder.newAuditEvent(Notice.LICENSE_EXPIRED);
        fsmContext.noticeLog.logEvent(fsmContext.noticeBuilder.getAuditEvent());
        // Here a licence expiry is only logged, because termination is already under way.
        return null;

      case SIP_REQUEST_EVENT_ID:

        return onSipRequestAction;

      case SIP_RESPONSE_EVENT_ID:

        return onSipResponseAction;

      case SIP_TX_END_EVENT_ID:

        return onSipTransactionTerminatedAction;

      case SIP_DLG_END_EVENT_ID:

        return onSipDialogTerminatedAction;

      case SIP_TIMEOUT_EVENT_ID:

        return onSipTimeoutAction;

      case SIP_IOEXCEPTION_EVENT_ID:

        return onSipIOExceptionAction;

      case RTP_EVENT_ID:

        // If there are register sessions transition to the deregister state and
        // clean up on any register response, timeout or IO exception
        if (!fsmContext.ruaMap.isEmpty()) {

          onRtpEventAction.setLastUaTransition(new FsmTransition(DEREGISTER_STATE_ID));
        } else {

          onRtpEventAction.setLastUaTransition(new FsmTransition(1));
        }

        return onRtpEventAction;

      case REGISTER_EVENT_ID:

        return onRegisterEventAction;

      default:
        return null;
      }
    }

    public TerminateState() {
      super(TERMINATE_STATE_ID);

      onSipRequestAction = new OnSipRequestAction(fsmContext, true);
      onSipResponseAction = new OnSipResponseAction(fsmContext);
      onSipTimeoutAction = new OnSipTimeoutAction(fsmContext);
      onSipTransactionTerminatedAction = new OnSipTransactionTerminatedAction(fsmContext);
      onSipDialogTerminatedAction = new OnSipDialogTerminatedAction(fsmContext);
      onSipIOExceptionAction = new OnSipIOExceptionAction(fsmContext);
      onRtpEventAction = new OnRtpEventAction(fsmContext);
      onRegisterEventAction = new OnRegisterEventAction(fsmContext);
    }
  }

  private class DeregisterState extends FsmState {

    /**
     * Set when the state object is constructed, and never reset afterwards, so the 30-second limit
     * is measured from that moment.
     */
    private long timeMark = System.currentTimeMillis();

    private OnSipResponseAction onSipResponseAction;
    private OnSipTimeoutAction onSipTimeoutAction;
    private OnSipTransactionTerminatedAction onSipTransactionTerminatedAction;
    private OnSipIOExceptionAction onSipIOExceptionAction;
    private OnRegisterEventAction onRegisterEventAction;

    /**
     * Unlike the other states, DEREGISTER logs no notice on entry; it only ends any registration
     * sessions still in ruaMap.
     */
    protected FsmBasicAction getEntryAction() {

      logger.info("SIP Media Server in DEREGISTER state");

      // End all register sessions
      if (!fsmContext.ruaMap.isEmpty()) {

        return new EndAllRegisterSessionsAction(fsmContext);
      }

      return null;
    }

    protected FsmBasicAction getExitAction() {

      // No timers to cancel
      return null;
    }

    /**
     * Only responses, transaction ends, timeouts, IO exceptions and REGISTER events are handled;
     * SIP requests, RTP events and lifecycle events get null.
     */
    protected FsmAction getAction(FsmEvent<?> e) {

      switch (e.getId()) {
      case SIP_RESPONSE_EVENT_ID:

        return onSipResponseAction;

      case SIP_TX_END_EVENT_ID:

        return onSipTransactionTerminatedAction;

      case SIP_TIMEOUT_EVENT_ID:

        return onSipTimeoutAction;

      case SIP_IOEXCEPTION_EVENT_ID:

        return onSipIOExceptionAction;

      case REGISTER_EVENT_ID:

        // If more than 30 seconds have elapsed then give up and transition back to
        // the Initial state
        long timeNow = System.currentTimeMillis();

        // Example: with timeMark at 10000, a REGISTER event at 41000 gives 31000, which is at
        // least 30000, so the state returns to 1; an event at 35000 gives 25000 and goes to the
        // register action.
        if ((timeNow - timeMark) >= 30000) {

          return new FsmTransitionAction(1);
        }

        return onRegisterEventAction;

      default:
        return null;
      }
    }

    public DeregisterState() {
      super(DEREGISTER_STATE_ID);

      onSipResponseAction = new OnSipResponseAction(fsmContext);
      onSipTimeoutAction = new OnSipTimeoutAction(fsmContext);
      onSipTransactionTerminatedAction = new OnSipTransactionTerminatedAction(fsmContext);
      onSipIOExceptionAction = new OnSipIOExceptionAction(fsmContext);
      // Only this register action is given a transition, back to state 1; the other states build
      // theirs without one.
      onRegisterEventAction = new OnRegisterEventAction(fsmContext,
          new FsmTransition(1));
    }
  }

  /**
   * A new state object is built on every call, so its per-state action instances and DEREGISTER's
   * timeMark start fresh; an unknown id returns null.
   */
  protected FsmState getState(int stateId) {

    switch (stateId) {
    case 1:

      return new InitialState();

    case ACTIVE_STATE_ID:

      return new ActiveState();

    case BROKEN_STATE_ID:

      return new BrokenState();

    case SHUTDOWN_STATE_ID:

      return new ShutdownState();

    case TERMINATE_STATE_ID:

      return new TerminateState();

    case DEREGISTER_STATE_ID:

      return new DeregisterState();

    default:
      return null;
    }
  }

  /**
   * Only appConfig and the notice builder and log are set here; all other context fields remain at
   * their defaults until assigned.
   */
  public SipMediaServerFsm(SipMediaServerConfiguration appConfig) {
    fsmContext.appConfig = appConfig;

    // Application notice logging
    fsmContext.noticeBuilder = new NoticeAuditEventBuilder("trvr.sipms");
    fsmContext.noticeLog = new AuditLog();
  }

  /**
   * Reports true for every state except state 1, so BROKEN also counts as active.
   */
  public boolean isActive() {

    synchronized (requestLock) {

      return !(currentState.getId() == 1);
    }
  }

  /**
   * Don't return TRUE for INITIAL or BROKEN states
   */
  public boolean isProcessing() {

    // True only for ACTIVE, SHUTDOWN, TERMINATE and DEREGISTER.
    synchronized (requestLock) {

      if ((currentState.getId() == ACTIVE_STATE_ID) || (currentState.getId() == SHUTDOWN_STATE_ID)
          || (currentState.getId() == TERMINATE_STATE_ID)
          || (currentState.getId() == DEREGISTER_STATE_ID)) {

        return true;
      }

      return false;
    }
  }

  public int getLicensedSessionCount() {

    synchronized (requestLock) {

      // isProcessing takes requestLock again; Java monitors are reentrant, so the nested lock does
      // not block. The result is 0 in the initial and BROKEN states.
      return isProcessing() ? fsmContext.maxSessions : 0;
    }
  }

  /**
   * Get SUA Map - the size.
   */
  public int getActiveSessionCount() {

    synchronized (requestLock) {

      // Guards against a suaMap that has not been assigned yet, returning 0 in that case.
      return (fsmContext.suaMap == null) ? 0 : fsmContext.suaMap.size();
    }
  }

  /**
   * Get the version number from the configuration and return it to the caller
   */
  public String getVersion() {

    synchronized (requestLock) {

      // Reads the "version" property from the configuration held in the context.
      return fsmContext.appConfig.getProperty("version");
    }
  }
}
