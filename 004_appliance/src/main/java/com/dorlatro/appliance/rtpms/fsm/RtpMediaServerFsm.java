/*
 * Runs the RTP media server's lifecycle as a state machine with five states: initial (id 1),
 * active, broken, shutdown and terminate. On entry, each state logs an audit notice through the
 * shared context and returns an entry action. Its getAction maps event ids to actions or
 * transitions and returns null for events it ignores. Activating from initial or broken leads to
 * active, whose entry starts two periodic timers that feed RTP and quiet events back into the
 * machine. Shutdown and terminate either finish at once when no sessions are issued, or pass
 * through draining states whose exit actions cancel those timers.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.appliance.audit.log.Notice;
import com.dorlatro.appliance.audit.log.NoticeAuditEventBuilder;
import com.dorlatro.appliance.rtpms.RtpMediaServerConfiguration;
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

public class RtpMediaServerFsm extends Fsm {
    private static Logger logger =
            LoggerFactory.getLogger(RtpMediaServerFsm.class);

    /**
     * State ids are private and reuse the numbers 1025 to 1028 of the event ids, but the two sets
     * are matched in separate switches and never compared with each other.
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
    public static final int QUIET_EVENT_ID = 1031;

    /**
     * The field initializer runs before the constructor body, so the context exists before its
     * fields are filled in and before any state, all of which read it, is built.
     */
    private RtpMediaServerFsmContext fsmContext =
            new RtpMediaServerFsmContext(this);

    /**
     * getState maps id 1 to this state, and isActive treats id 1 as not active. START hands
     * ActivateRtpmsAction both the active and broken transitions as its two possible outcomes.
     */
    private class InitialState extends FsmState {
        protected FsmBasicAction getEntryAction() {
            logger.info("RTP Media Server in INITIAL state");
            // The builder holds the event being built, so newAuditEvent and getAuditEvent stay
            // paired with nothing built in between; every notice in this class follows this order.
            fsmContext.noticeBuilder
                    .newAuditEvent(Notice.APPLICATION_DOWN);
            fsmContext.noticeLog.logEvent(
                    fsmContext.noticeBuilder.getAuditEvent());
            return new DeactivateRtpmsAction(fsmContext);
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch(e.getId()) {
            case START_EVENT_ID:
                return new ActivateRtpmsAction(fsmContext,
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
            logger.info("RTP Media Server in BROKEN state");
            fsmContext.noticeBuilder
                    .newAuditEvent(Notice.APPLICATION_BROKEN);
            fsmContext.noticeLog.logEvent(
                    fsmContext.noticeBuilder.getAuditEvent());
            return new DeactivateRtpmsAction(fsmContext);
        }

        /**
         * Shutdown and terminate go straight back to id 1 with no draining, because this state
         * runs DeactivateRtpmsAction on entry. A config update retries activation, passing only
         * the active transition and null for the other.
         */
        protected FsmAction getAction(FsmEvent<?> e) {
            switch(e.getId()) {
            case SHUTDOWN_EVENT_ID:
                fsmContext.noticeBuilder
                        .newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
                fsmContext.noticeLog.logEvent(
                        fsmContext.noticeBuilder.getAuditEvent());
                return new FsmTransitionAction(1);
            case TERMINATE_EVENT_ID:
                fsmContext.noticeBuilder
                        .newAuditEvent(Notice.APPLICATION_TERMINATING);
                fsmContext.noticeLog.logEvent(
                        fsmContext.noticeBuilder.getAuditEvent());
                return new FsmTransitionAction(1);
            case CONFIG_UPDATE_EVENT_ID:
                return new ActivateRtpmsAction(fsmContext,
                        new FsmTransition(ACTIVE_STATE_ID), null);
            }
            return null;
        }

        public BrokenState() {
            super(BROKEN_STATE_ID);
        }
    }

    private class ActiveState extends FsmState {
        /**
         * One instance of each tick action is built per ActiveState object and is returned for
         * every RTP or quiet event while that object is in use.
         */
        private OnRtpEventAction onRtpEventAction;
        private OnQuietEventAction onQuietEventAction;

        protected FsmBasicAction getEntryAction() {
            logger.info("RTP Media Server in ACTIVE state");
            fsmContext.noticeBuilder.newAuditEvent(Notice.APPLICATION_UP);
            fsmContext.noticeLog.logEvent(
                    fsmContext.noticeBuilder.getAuditEvent());
            FsmBasicActionSequence actionSequence =
                    new FsmBasicActionSequence();
            // Both schedule actions first cancel any future already stored in the context, so
            // re-entering active does not stack timers.
            actionSequence.add(new ScheduleRtpEventTimerAction(fsmContext));
            actionSequence.add(new ScheduleQuietEventTimerAction(fsmContext));
            return actionSequence;
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch(e.getId()) {
            case SHUTDOWN_EVENT_ID:
                // With issued sessions, for example 3 tokens, the machine moves to SHUTDOWN, whose
                // entry shuts the sessions down and whose exit cancels the timers. With 0 it
                // cancels the timers here itself before going to id 1, because no draining state
                // will run that exit action.
                if (getActiveSessionCount() > 0) {
                    return new FsmTransitionAction(SHUTDOWN_STATE_ID);
                }
                else {
                    fsmContext.noticeBuilder
                            .newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
                    fsmContext.noticeLog.logEvent(
                            fsmContext.noticeBuilder.getAuditEvent());
                    FsmActionSequence actionSequence = new FsmActionSequence();
                    actionSequence.add(
                            new CancelRtpEventTimerAction(fsmContext));
                    actionSequence.add(
                            new CancelQuietEventTimerAction(fsmContext));
                    actionSequence.add(
                            new FsmTransitionAction(1));
                    return actionSequence;
                }
            // Logs the licence notice, then falls through, so expiry ends the server exactly as
            // TERMINATE does.
            case LICENCE_EXPIRY_EVENT_ID:
                fsmContext.noticeBuilder
                        .newAuditEvent(Notice.LICENSE_EXPIRED);
                fsmContext.noticeLog.logEvent(
                        fsmContext.noticeBuilder.getAuditEvent());
                //$FALL-THROUGH$
            case TERMINATE_EVENT_ID:
                // Same split as shutdown: issued sessions route through TERMINATE to be ended;
                // otherwise the timers are cancelled here before returning to id 1.
                if (getActiveSessionCount() > 0) {
                    return new FsmTransitionAction(TERMINATE_STATE_ID);
                }
                else {
                    fsmContext.noticeBuilder
                            .newAuditEvent(Notice.APPLICATION_TERMINATING);
                    fsmContext.noticeLog.logEvent(
                            fsmContext.noticeBuilder.getAuditEvent());
                    FsmActionSequence actionSequence = new FsmActionSequence();
                    actionSequence.add(
                            new CancelRtpEventTimerAction(fsmContext));
                    actionSequence.add(
                            new CancelQuietEventTimerAction(fsmContext));
                    actionSequence.add(
                            new FsmTransitionAction(1));
                    return actionSequence;
                }
            case CONFIG_UPDATE_EVENT_ID:
                return new OnConfigUpdateAction(fsmContext);
            case RTP_EVENT_ID:
                return onRtpEventAction;
            case QUIET_EVENT_ID:
                return onQuietEventAction;
            }
            return null;
        }

        public ActiveState() {
            super(ACTIVE_STATE_ID);
            onRtpEventAction = new OnRtpEventAction(fsmContext);
            onQuietEventAction = new OnQuietEventAction(fsmContext);
        }
    }

    /**
     * Entry asks every session manager to shut its sessions down. The tick actions are given a
     * transition to id 1 as their way out, and the exit action cancels both timers.
     */
    private class ShutdownState extends FsmState {
        private OnRtpEventAction onRtpEventAction;
        private OnQuietEventAction onQuietEventAction;

        protected FsmBasicAction getEntryAction() {
            logger.info("RTP Media Server in SHUTDOWN state");
            fsmContext.noticeBuilder
                    .newAuditEvent(Notice.APPLICATION_SHUTINGDOWN);
            fsmContext.noticeLog.logEvent(
                    fsmContext.noticeBuilder.getAuditEvent());
            return new ShutdownAllRtpSessionsAction(fsmContext);
        }

        protected FsmBasicAction getExitAction() {
            FsmBasicActionSequence actionSequence =
                    new FsmBasicActionSequence();
            actionSequence.add(new CancelRtpEventTimerAction(fsmContext));
            actionSequence.add(new CancelQuietEventTimerAction(fsmContext));
            return actionSequence;
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch(e.getId()) {
            // Licence expiry or terminate during a graceful shutdown escalates by running
            // TerminateAllRtpSessionsAction from this state.
            case LICENCE_EXPIRY_EVENT_ID:
                fsmContext.noticeBuilder
                        .newAuditEvent(Notice.LICENSE_EXPIRED);
                fsmContext.noticeLog.logEvent(
                        fsmContext.noticeBuilder.getAuditEvent());
                //$FALL-THROUGH$
            case TERMINATE_EVENT_ID:
                return new TerminateAllRtpSessionsAction(fsmContext);
            case RTP_EVENT_ID:
                return onRtpEventAction;
            case QUIET_EVENT_ID:
                return onQuietEventAction;
            }
            return null;
        }

        public ShutdownState() {
            super(SHUTDOWN_STATE_ID);
            onRtpEventAction = new OnRtpEventAction(fsmContext,
                    new FsmTransition(1));
            onQuietEventAction = new OnQuietEventAction(fsmContext,
                    new FsmTransition(1));
        }
    }

    /**
     * Like the shutdown state, but entry calls terminateAllSessions, and only RTP and quiet ticks
     * are handled; their actions carry the transition back to id 1.
     */
    private class TerminateState extends FsmState {
        private OnRtpEventAction onRtpEventAction;
        private OnQuietEventAction onQuietEventAction;

        protected FsmBasicAction getEntryAction() {
            logger.info("RTP Media Server in TERMINATE state");
            fsmContext.noticeBuilder
                    .newAuditEvent(Notice.APPLICATION_TERMINATING);
            fsmContext.noticeLog.logEvent(
                    fsmContext.noticeBuilder.getAuditEvent());
            return new TerminateAllRtpSessionsAction(fsmContext);
        }

        protected FsmBasicAction getExitAction() {
            FsmBasicActionSequence actionSequence =
                    new FsmBasicActionSequence();
            actionSequence.add(new CancelRtpEventTimerAction(fsmContext));
            actionSequence.add(new CancelQuietEventTimerAction(fsmContext));
            return actionSequence;
        }

        protected FsmAction getAction(FsmEvent<?> e) {
            switch(e.getId()) {
            case RTP_EVENT_ID:
                return onRtpEventAction;
            case QUIET_EVENT_ID:
                return onQuietEventAction;
            }
            return null;
        }

        public TerminateState() {
            super(TERMINATE_STATE_ID);
            onRtpEventAction = new OnRtpEventAction(fsmContext,
                    new FsmTransition(1));
            onQuietEventAction = new OnQuietEventAction(fsmContext,
                    new FsmTransition(1));
        }
    }

    /**
     * Each call builds a new state object, so per-state fields such as the tick actions are fresh
     * each time; an unknown id returns null.
     */
    @Override
    protected FsmState getState(int stateId) {
        switch(stateId) {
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
        }
        return null;
    }

    /**
     * Only appConfig, the notice builder and the audit log are set here. The queries and actions
     * also read sessionTokenAllocator, rtpSessionManagerList and fsmTimer from the context, so
     * those must be assigned before they run.
     */
    public RtpMediaServerFsm(RtpMediaServerConfiguration appConfig) {
        fsmContext.appConfig = appConfig;
        fsmContext.noticeBuilder =
                new NoticeAuditEventBuilder("trvr.rtpms");
        fsmContext.noticeLog = new AuditLog();
    }

    /**
     * True in every state except initial, including broken; isProcessing is the narrower check.
     */
    public boolean isActive() {
        synchronized (requestLock) {
            return (currentState.getId() != 1);
        }
    }

    /**
     * Active, shutdown and terminate count as processing, since sessions can exist in them;
     * initial and broken do not.
     */
    public boolean isProcessing() {
        synchronized (requestLock) {
            return (currentState.getId() == ACTIVE_STATE_ID) ||
                   (currentState.getId() == SHUTDOWN_STATE_ID) ||
                   (currentState.getId() == TERMINATE_STATE_ID);
        }
    }

    /**
     * Calls isProcessing while already holding requestLock, which does not block because Java
     * monitors are reentrant. Outside processing states it returns 0 without touching the token
     * allocator.
     */
    public int getLicensedSessionCount() {
        synchronized (requestLock) {
            return isProcessing()
                    ? fsmContext.sessionTokenAllocator.getTotalTokens()
                    : 0;
        }
    }

    /**
     * The active state's shutdown and terminate handlers use this count to choose between draining
     * and stopping at once.
     */
    public int getActiveSessionCount() {
        synchronized (requestLock) {
            return isProcessing()
                    ? fsmContext.sessionTokenAllocator.getIssuedTokens()
                    : 0;
        }
    }

    public String getVersion() {
        synchronized (requestLock) {
            return fsmContext.appConfig.getProperty("version");
        }
    }
}
