/*
 * Drives one recording session through a state machine whose events carry IPC messages or control
 * signals. INITIAL accepts only an ANNOUNCEMENT, ANNOUNCED accepts START or END, and STARTED
 * routes session updates, media messages, listener changes and recording commands to action
 * objects. ENDED, SHUTDOWN and FAILED define no event handling here; FAILED runs an internal-error
 * action on entry, and isProcessingComplete reports true in any of the three. A shutdown event in
 * ANNOUNCED or STARTED runs a shutdown action before moving to SHUTDOWN, while in INITIAL it moves
 * there directly. All states and actions share the single fsmContext, which holds the session's
 * data.
 */
package com.talnetix.dom.telephony.genv.ri;

import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmActionSequence;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GenVSessionFsm extends Fsm {
    private static Logger fsmLogger = LoggerFactory.getLogger("com.talnetix.dom.telephony.genv.ri");

    /**
     * Event ids other than session and shutdown make getAction return null.
     */
    private class InitialState extends FsmState {

        protected FsmBasicAction getEntryAction() {
            if (fsmLogger.isDebugEnabled()) {
                fsmLogger.debug(fsmContext.sContext.sessionId + ": GenV session in INITIAL state");
            }
            return null;
        }

        protected FsmAction getAction(FsmEvent e) {
            switch (e.getId()) {
                case SESSION_EVENT_ID: {
                    // The cast relies on every SESSION_EVENT_ID event carrying a
                    // SessionIpcMessage; in the same way, MEDIA_EVENT_ID events must carry a
                    // MediaIpcMessage.
                    SessionIpcMessage ipcMsg = (SessionIpcMessage) e.getArgument();
                    switch (ipcMsg.messageType) {
                        case ANNOUNCEMENT:
                            // The action receives two transitions, one to ANNOUNCED and one to
                            // FAILED, and it moves the machine along one of them.
                            return new OnSessionAnnouncementAction(fsmContext, new FsmTransition(ANNOUNCED_STATE_ID), new FsmTransition(FAILED_STATE_ID));
                        default:
                            fsmLogger.error(fsmContext.sContext.sessionId + ": Unexpected IPC message\n" + ipcMsg.toString());
                            // Any other session message type in this state is logged and fails the
                            // session.
                            return new FsmTransitionAction(FAILED_STATE_ID);
                    }
                }
                case SHUTDOWN_EVENT_ID:
                    return new FsmTransitionAction(SHUTDOWN_STATE_ID);
                default:
                    return null;
            }
        }

        public InitialState() {
            // The initial state uses id 1 rather than a named constant, and getState maps case 1
            // back to this instance.
            super(1);
        }
    }

    private class AnnouncedState extends FsmState {

        protected FsmBasicAction getEntryAction() {
            if (fsmLogger.isDebugEnabled()) {
                fsmLogger.debug(fsmContext.sContext.sessionId + ": GenV session in ANNOUNCED state");
            }
            return null;
        }

        protected FsmAction getAction(FsmEvent e) {
            switch (e.getId()) {
                case SESSION_EVENT_ID: {
                    SessionIpcMessage ipcMsg = (SessionIpcMessage) e.getArgument();
                    switch (ipcMsg.messageType) {
                        case START:
                            return new OnSessionStartAction(fsmContext, new FsmTransition(STARTED_STATE_ID), new FsmTransition(FAILED_STATE_ID));
                        case END:
                            return new OnSessionEndAction(fsmContext, new FsmTransition(ENDED_STATE_ID), new FsmTransition(FAILED_STATE_ID));
                        default:
                            fsmLogger.error(fsmContext.sContext.sessionId + ": Unexpected IPC message\n" + ipcMsg.toString());
                            return new FsmTransitionAction(FAILED_STATE_ID);
                    }
                }
                case SHUTDOWN_EVENT_ID: {
                    // The shutdown action is added ahead of the transition so that it runs while
                    // the session is still announced.
                    FsmActionSequence actionSequence = new FsmActionSequence();
                    actionSequence.add(new OnSessionShutdownAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(SHUTDOWN_STATE_ID));
                    return actionSequence;
                }
                default:
                    return null;
            }
        }

        public AnnouncedState() {
            super(ANNOUNCED_STATE_ID);
        }
    }

    private class StartedState extends FsmState {
        /**
         * These actions are created again on each entry into STARTED and reused for every matching
         * event during that stay, so any state they hold lasts only for that stay.
         */
        private OnSessionUpdateAction onSessionUpdateAction;
        private OnSessionEndAction onSessionEndAction;
        private OnAudioStreamStartAction onAudioStreamStartAction;
        private OnAudioSegmentAction onAudioSegmentAction;
        private OnAudioGapAction onAudioGapAction;
        private OnDataStreamStartAction onDataStreamStartAction;
        private OnDataEventAction onDataEventAction;
        private OnStreamEndAction onStreamEndAction;
        private OnCallListenerJoinedAction onCallListenerJoinedAction;
        private OnCallListenerLeftAction onCallListenerLeftAction;
        private OnStartRecordingAction onStartRecordingAction;
        private OnStopRecordingAction onStopRecordingAction;

        protected FsmBasicAction getEntryAction() {
            if (fsmLogger.isDebugEnabled()) {
                fsmLogger.debug(fsmContext.sContext.sessionId + ": GenV session in STARTED state");
            }
            // Apart from END, which leads to ENDED, these actions get null where the other states
            // pass a target transition, and FAILED as their failure transition.
            onSessionUpdateAction = new OnSessionUpdateAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onSessionEndAction = new OnSessionEndAction(fsmContext, new FsmTransition(ENDED_STATE_ID), new FsmTransition(FAILED_STATE_ID));
            onAudioStreamStartAction = new OnAudioStreamStartAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onAudioSegmentAction = new OnAudioSegmentAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onAudioGapAction = new OnAudioGapAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onDataStreamStartAction = new OnDataStreamStartAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onDataEventAction = new OnDataEventAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onStreamEndAction = new OnStreamEndAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onCallListenerJoinedAction = new OnCallListenerJoinedAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onCallListenerLeftAction = new OnCallListenerLeftAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onStartRecordingAction = new OnStartRecordingAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            onStopRecordingAction = new OnStopRecordingAction(fsmContext, null, new FsmTransition(FAILED_STATE_ID));
            return null;
        }

        /**
         * The cached actions returned here exist only after getEntryAction has run for this state.
         */
        protected FsmAction getAction(FsmEvent e) {
            switch (e.getId()) {
                case SESSION_EVENT_ID: {
                    SessionIpcMessage ipcMsg = (SessionIpcMessage) e.getArgument();
                    switch (ipcMsg.messageType) {
                        case END:
                            return onSessionEndAction;
                        case UPDATE:
                            return onSessionUpdateAction;
                        default:
                            fsmLogger.error(fsmContext.sContext.sessionId + ": Unexpected IPC message\n" + ipcMsg.toString());
                            return new FsmTransitionAction(FAILED_STATE_ID);
                    }
                }
                case MEDIA_EVENT_ID: {
                    MediaIpcMessage ipcMsg = (MediaIpcMessage) e.getArgument();
                    switch (ipcMsg.messageType) {
                        case AUDIO_STREAM_START:
                            return onAudioStreamStartAction;
                        case AUDIO_SEGMENT:
                            return onAudioSegmentAction;
                        case AUDIO_GAP:
                            return onAudioGapAction;
                        case DATA_STREAM_START:
                            return onDataStreamStartAction;
                        case DATA_EVENT:
                            return onDataEventAction;
                        case STREAM_END:
                            return onStreamEndAction;
                        default:
                            fsmLogger.error(fsmContext.sContext.sessionId + ": Unexpected IPC message\n" + ipcMsg.toString());
                            return new FsmTransitionAction(FAILED_STATE_ID);
                    }
                }
                // Listener and recording events are routed by event id alone, with no message type
                // check.
                case CALL_LISTENER_JOINED_EVENT_ID:
                    return onCallListenerJoinedAction;
                case CALL_LISTENER_LEFT_EVENT_ID:
                    return onCallListenerLeftAction;
                case START_RECORDING_EVENT_ID:
                    return onStartRecordingAction;
                case STOP_RECORDING_EVENT_ID:
                    return onStopRecordingAction;
                case SHUTDOWN_EVENT_ID: {
                    FsmActionSequence actionSequence = new FsmActionSequence();
                    actionSequence.add(new OnSessionShutdownAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(SHUTDOWN_STATE_ID));
                    return actionSequence;
                }
                default:
                    return null;
            }
        }

        public StartedState() {
            super(STARTED_STATE_ID);
        }
    }

    private class EndedState extends FsmState {
        protected FsmBasicAction getEntryAction() {
            if (fsmLogger.isDebugEnabled()) {
                fsmLogger.debug(fsmContext.sContext.sessionId + ": GenV session in ENDED state");
            }
            return null;
        }

        public EndedState() {
            super(ENDED_STATE_ID);
        }
    }

    private class ShutdownState extends FsmState {
        protected FsmBasicAction getEntryAction() {
            if (fsmLogger.isDebugEnabled()) {
                fsmLogger.debug(fsmContext.sContext.sessionId + ": GenV session in SHUTDOWN state");
            }
            return null;
        }

        public ShutdownState() {
            super(SHUTDOWN_STATE_ID);
        }
    }

    private class FailedState extends FsmState {
        protected FsmBasicAction getEntryAction() {
            if (fsmLogger.isDebugEnabled()) {
                fsmLogger.debug(fsmContext.sContext.sessionId + ": GenV session in FAILED state");
            }
            return new OnInternalErrorAction(fsmContext);
        }

        public FailedState() {
            super(FAILED_STATE_ID);
        }
    }

    /**
     * State ids and event ids share the values 1025 to 1029 but never meet: state ids are used
     * only in getState and transitions, and event ids only in the getAction switches.
     */
    private static final int ANNOUNCED_STATE_ID = 1025;
    private static final int STARTED_STATE_ID = 1026;
    private static final int ENDED_STATE_ID = 1027;
    private static final int SHUTDOWN_STATE_ID = 1028;
    private static final int FAILED_STATE_ID = 1029;

    public static final int SESSION_EVENT_ID = 1025;
    public static final int MEDIA_EVENT_ID = 1026;
    public static final int CALL_LISTENER_JOINED_EVENT_ID = 1027;
    public static final int CALL_LISTENER_LEFT_EVENT_ID = 1028;
    public static final int START_RECORDING_EVENT_ID = 1029;
    public static final int STOP_RECORDING_EVENT_ID = 1030;
    public static final int SHUTDOWN_EVENT_ID = 1031;

    /**
     * The context receives this machine in a field initializer, and the constructor then sets
     * sContext.
     */
    private GenVSessionFsmContext fsmContext = new GenVSessionFsmContext(this);
    private InitialState initialState;
    private AnnouncedState announcedState;
    private StartedState startedState;
    private EndedState endedState;

    /**
     * INITIAL, ANNOUNCED, STARTED and ENDED resolve to the instances built in the constructor,
     * while SHUTDOWN and FAILED get a new object on each lookup; an unknown id returns null.
     */
    protected FsmState getState(int stateId) {
        switch (stateId) {
            case 1:
                return initialState;
            case ANNOUNCED_STATE_ID:
                return announcedState;
            case STARTED_STATE_ID:
                return startedState;
            case ENDED_STATE_ID:
                return endedState;
            case SHUTDOWN_STATE_ID:
                return new ShutdownState();
            case FAILED_STATE_ID:
                return new FailedState();
            default:
                return null;
        }
    }

    /**
     * sContext is set before the states are built, because their entry actions log its sessionId.
     */
    public GenVSessionFsm(GenVSessionContext sContext) {
        fsmContext.sContext = sContext;
        initialState = new InitialState();
        announcedState = new AnnouncedState();
        startedState = new StartedState();
        endedState = new EndedState();
    }

    public boolean isProcessingComplete() {
        // currentState is inherited from Fsm and is read without a null check.
        return ((this.currentState.getId() == ENDED_STATE_ID) || (this.currentState.getId() == SHUTDOWN_STATE_ID) || (this.currentState.getId() == FAILED_STATE_ID));
    }
}
