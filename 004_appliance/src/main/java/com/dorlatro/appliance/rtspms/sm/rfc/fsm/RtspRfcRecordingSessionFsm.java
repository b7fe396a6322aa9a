/*
 * Models one RTSP recording session as a finite state machine that can move from ANNOUNCING
 * through STARTING and ACTIVE to FINAL as RTSP requests, RTP media and error events arrive. The
 * base Fsm asks getState for a state object by id, and each state's getAction maps an event id to
 * an action. The action classes all receive the shared RtspRfcRecordingSessionFsmContext, which
 * carries the response, streams and pause data between steps. Requests a state refuses get a
 * METHOD_NOT_VALID response stored in that context. The public accessors read the context, the
 * last request time and the current state under requestLock, so callers outside the event path can
 * poll the response, idleness and completion.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmActionSequence;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A Model for a single RTSP session to receive the RFC defined parameters.
 *  This is a Finite State Machine.
 *
 */

public class RtspRfcRecordingSessionFsm extends Fsm {

    private static Logger logger = LoggerFactory.getLogger(RtspRfcRecordingSessionFsm.class);

    /*
     * Define Event ID's
     */
    public static final int END_PROCESSING_EVENT_ID = 1025;
    
    /**
     * The branches that reject requests cast the argument of the ANNOUNCE through GET_PARAMETER
     * events to FullHttpRequest, so those events must carry the request itself; the exception
     * event carries a Throwable instead.
     */
    public static final int RTSP_ANNOUNCE_EVENT_ID = 1026;
    public static final int RTSP_SETUP_EVENT_ID = 1027;
    public static final int RTSP_RECORD_EVENT_ID = 1028;
    public static final int RTSP_PAUSE_EVENT_ID = 1029;
    public static final int RTSP_TEARDOWN_EVENT_ID = 1030;
    public static final int RTSP_SET_PARAMETER_EVENT_ID = 1031;
    public static final int RTSP_GET_PARAMETER_EVENT_ID = 1032;
    public static final int RTSP_INTERLEAVED_EVENT_ID = 1033;
    public static final int RTSP_EXCEPTION_EVENT_ID = 1034;
    public static final int RTP_EVENT_ID = 1035;
    
    /*
     * Define states/phases in this model
     */
    private static final int ANNOUNCING_STATE_ID = 1;
    /**
     * STARTING and ACTIVE share their values with the END_PROCESSING and ANNOUNCE event ids. State
     * ids and event ids are matched in separate switches, so the overlap never mixes them.
     */
    private static final int STARTING_STATE_ID = 1025;
    private static final int ACTIVE_STATE_ID = 1026;
    /**
     * isProcessingComplete tests for this id, and FinalState maps every event to no action.
     */
    private static final int FINAL_STATE_ID = 2;

    
    // Initialize context
    private RtspRfcRecordingSessionFsmContext fsmContext = new RtspRfcRecordingSessionFsmContext(this);
    
    // State that this model will access.
    private RtspRecordingSessionContext rsContext;

    /**
     * Millisecond time of the last RTSP request, stamped only in request branches; RTP,
     * interleaved media, exception and end events leave it unchanged, and isIdle measures from it.
     */
    private long rtspRequestTime;
    
    
    // -----------
    // State Classes
    // -----------

    private class AnnouncingState extends FsmState {
        
        public AnnouncingState() {
            super(ANNOUNCING_STATE_ID);
        }
        
        @Override
        protected FsmBasicAction getEntryAction() {

            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId, "RTSP Session in ANNOUNCING state");
            }

            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> event) {
            FsmAction action = null;
            
            // Only ANNOUNCE can move the session forward from here. Any event id not listed,
            // including RTP, interleaved media and exceptions, leaves action null.
            switch(event.getId()) {
                case END_PROCESSING_EVENT_ID:
                    action = new FsmTransitionAction(FINAL_STATE_ID);
                    break;
                case RTSP_ANNOUNCE_EVENT_ID:
                    // The time is stamped before the action is built, so an ANNOUNCE resets the
                    // idle clock even when it ends in FINAL.
                    rtspRequestTime = System.currentTimeMillis();

                    // The action is handed a transition to STARTING and one to FINAL; the choice
                    // between them is made inside OnRtspAnnounceAction.
                    action = new OnRtspAnnounceAction(
                            fsmContext,
                            new FsmTransition(STARTING_STATE_ID),
                            new FsmTransition(FINAL_STATE_ID));
                    break;
                // Unexpected Requests
                case RTSP_SETUP_EVENT_ID:
                case RTSP_RECORD_EVENT_ID:
                case RTSP_PAUSE_EVENT_ID:
                case RTSP_TEARDOWN_EVENT_ID:
                case RTSP_SET_PARAMETER_EVENT_ID:
                case RTSP_GET_PARAMETER_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    FullHttpRequest httpRequest = (FullHttpRequest)event.getArgument();

                    LogUtility.warn(logger, fsmContext.sessionId,
                            "RTSP Session in ANNOUNCING state received unexpected RTSP " + httpRequest.method());

                    // The response is built from the request together with the session helper's
                    // trailing headers, so setSessionHelper must have been called before any
                    // request reaches this branch.
                    fsmContext.rtspResponse = RtspUtility.getResponse(
                            httpRequest,
                            RtspResponseStatuses.METHOD_NOT_VALID,
                            rsContext.rtspSessionHelper.getTrailingHeaders());  

                    // Unlike the rejection path in STARTING, no NotifyTerminatedAction runs before
                    // the move to FINAL.
                    action = new FsmTransitionAction(FINAL_STATE_ID);
                    
                    break;
            }
            
            return action;
        }
    }
    
    
    private class StartingState extends FsmState {
        
        public StartingState() {
            super(STARTING_STATE_ID);
        }
        
        @Override
        protected FsmBasicAction getEntryAction() {

            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId, "RTSP Session in STARTING state");
            }

            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> event) {
            FsmAction action = null;

            // In STARTING, END_PROCESSING, TEARDOWN, rejected methods and exceptions all run
            // NotifyTerminatedAction first and then transition to FINAL, in the order the sequence
            // is filled. RTP and interleaved events are not listed, so they yield null.
            switch(event.getId()) {
                case END_PROCESSING_EVENT_ID:
                    FsmActionSequence actionSequence = new FsmActionSequence();
                    actionSequence.add(new NotifyTerminatedAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    action = actionSequence;

                    break;

                case RTSP_SETUP_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    // SETUP passes null as the first transition and FINAL as the second, so it
                    // never names ACTIVE; only RECORD below can lead there.
                    action = new OnRtspSetupAction(
                            fsmContext,
                            null,
                            new FsmTransition(FINAL_STATE_ID));
                    break;

                case RTSP_RECORD_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    action = new OnRtspRecordAction(
                            fsmContext,
                            new FsmTransition(ACTIVE_STATE_ID),
                            new FsmTransition(FINAL_STATE_ID));
                    break;

                case RTSP_PAUSE_EVENT_ID:
                case RTSP_SET_PARAMETER_EVENT_ID:
                case RTSP_ANNOUNCE_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    FullHttpRequest httpRequest = (FullHttpRequest)event.getArgument();

                    LogUtility.warn(logger, fsmContext.sessionId,
                            "RTSP Session in STARTING state received unexpected RTSP " + httpRequest.method());

                    fsmContext.rtspResponse = RtspUtility.getResponse(
                            httpRequest,
                            RtspResponseStatuses.METHOD_NOT_VALID,
                            rsContext.rtspSessionHelper.getTrailingHeaders());  

                    actionSequence = new FsmActionSequence();
                    actionSequence.add(new NotifyTerminatedAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    action = actionSequence;
                    break;

                // TEARDOWN in STARTING ends the session without storing any response in the
                // context in this branch.
                case RTSP_TEARDOWN_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    actionSequence = new FsmActionSequence();
                    actionSequence.add(new NotifyTerminatedAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    action = actionSequence;

                    break;

                // GET_PARAMETER is answered without a transition and without a terminate notice,
                // so the session stays in STARTING.
                case RTSP_GET_PARAMETER_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    action = new OnRtspGetParameterAction(fsmContext);

                    break;

                // Exceptions do not update rtspRequestTime.
                case RTSP_EXCEPTION_EVENT_ID:
                    LogUtility.warn(logger, fsmContext.sessionId,
                            "Unexpected problem for RTSP Session in STARTING state", (Throwable)event.getArgument());

                    actionSequence = new FsmActionSequence();
                    actionSequence.add(new NotifyTerminatedAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    action = actionSequence;

                    break;
            }

            return action;
        }
    }
    
    
    /**
     * Each ActiveState holds one ReadRtpAction and one OnRtspInterleavedMediaAction, built in its
     * constructor and returned for every RTP or interleaved event, so media traffic allocates no
     * action per event. getState builds a new ActiveState, with new copies of both, on each call.
     */
    private class ActiveState extends FsmState {
        
        private ReadRtpAction readRtpAction;
        private OnRtspInterleavedMediaAction onRtspInterleavedMediaAction;
        
        public ActiveState() {
            super(ACTIVE_STATE_ID);
            
            readRtpAction = new ReadRtpAction(fsmContext);
            onRtspInterleavedMediaAction = new OnRtspInterleavedMediaAction(fsmContext);
        }
        
        @Override
        protected FsmBasicAction getEntryAction() {
            
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId, "RTSP Session in ACTIVE state");
            }

            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> event) {
            FsmAction action = null;
            
            switch(event.getId()) {
                // ACTIVE ends through EndProcessingAction rather than the NotifyTerminatedAction
                // used in STARTING.
                case END_PROCESSING_EVENT_ID:
                    FsmActionSequence actionSequence = new FsmActionSequence();
                    actionSequence.add(new EndProcessingAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    action = actionSequence;

                    break;

                // Media events leave rtspRequestTime untouched, so a session that receives only
                // RTP still turns idle after a minute without RTSP requests.
                case RTP_EVENT_ID:
                    action = readRtpAction;
                    break;
                case RTSP_INTERLEAVED_EVENT_ID:
                    action = onRtspInterleavedMediaAction;
                    break;
                case RTSP_PAUSE_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    // PAUSE, and RECORD below, pass null as the first transition and FINAL as the
                    // second, so neither names any other state.
                    action = new OnRtspPauseAction(
                            fsmContext,
                            null,
                            new FsmTransition(FINAL_STATE_ID));
                    break;
                case RTSP_RECORD_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    // A RECORD while already ACTIVE is handled as a resume rather than a new
                    // start.
                    action = new OnRtspResumeAction(
                            fsmContext,
                            null,
                            new FsmTransition(FINAL_STATE_ID));
                    break;
                case RTSP_SET_PARAMETER_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    // SET_PARAMETER is accepted only in ACTIVE, and both transitions given to its
                    // action are null.
                    action = new OnRtspSetParameterAction(fsmContext, null, null);
                    break;
                    
                case RTSP_GET_PARAMETER_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    action = new OnRtspGetParameterAction(fsmContext);

                    break;

                case RTSP_TEARDOWN_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    // TEARDOWN is given FINAL for both transitions, so whichever path the action
                    // takes, the session ends.
                    action = new OnRtspTeardownAction(
                            fsmContext,
                            new FsmTransition(FINAL_STATE_ID),
                            new FsmTransition(FINAL_STATE_ID));
                    break;

                // Unlike the other states, ACTIVE rejects SETUP and ANNOUNCE with a response but
                // leaves action null, so no transition is requested and the session stays ACTIVE.
                case RTSP_SETUP_EVENT_ID:
                case RTSP_ANNOUNCE_EVENT_ID:
                    rtspRequestTime = System.currentTimeMillis();

                    FullHttpRequest httpRequest = (FullHttpRequest)event.getArgument();

                    LogUtility.warn(logger, fsmContext.sessionId,
                            "RTSP Session in ACTIVE state received unexpected RTSP " + httpRequest.method());

                    fsmContext.rtspResponse = RtspUtility.getResponse(
                            httpRequest,
                            RtspResponseStatuses.METHOD_NOT_VALID,
                            rsContext.rtspSessionHelper.getTrailingHeaders());  

                    break;

                // Exceptions in ACTIVE go through the same EndProcessingAction and FINAL sequence
                // as END_PROCESSING.
                case RTSP_EXCEPTION_EVENT_ID:
                    LogUtility.warn(logger, fsmContext.sessionId,
                            "Unexpected problem for RTSP Session in ACTIVE state", (Throwable)event.getArgument());

                    actionSequence = new FsmActionSequence();
                    actionSequence.add(new EndProcessingAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    action = actionSequence;

                    break;
            }
            
            return action;
        }
    }

    
    private class FinalState extends FsmState {

        public FinalState() {
            super(FINAL_STATE_ID);
        }
        
        /**
         * Entering FINAL returns ReleaseRtpPortsAction as its entry action, and getAction below
         * returns null for every event.
         */
        @Override
        protected FsmBasicAction getEntryAction() {

            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId, "RTSP Session in FINAL state");
            }

            return new ReleaseRtpPortsAction(fsmContext);
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> event) {
            return null;
        }
    }

    /**
     * Get state that corresponds to the given State ID.
     * 
     * 
     * @param stateId
     */
    @Override
    protected FsmState getState(int stateId) {
        FsmState state = null;

        // A new state object is built on each lookup, and an unknown id returns null.
        switch(stateId) {
            case ANNOUNCING_STATE_ID:
                state = new AnnouncingState();
                break;
            case STARTING_STATE_ID:
                state = new StartingState();
                break;
            case ACTIVE_STATE_ID:
                state = new ActiveState();
                break;
            case FINAL_STATE_ID:
                state = new FinalState();
                break;
            default:
                break;
        }
        
        return state;
    }
    
    
    /**
     * Create an RTSP recording session model
     * 
     * @param rsContext
     * @param sessionId
     */
    public RtspRfcRecordingSessionFsm(RtspRecordingSessionContext rsContext, String sessionId) {
        // The field initializer creates fsmContext before this body runs, so it can be filled
        // here. The stream map and vectors start empty, and IPC stream ids start at 1.
        fsmContext.rsContext = rsContext;
        fsmContext.sessionId = sessionId;
        fsmContext.nextIpcStreamId = 1;
        fsmContext.isPaused = false;

        fsmContext.rtpIpcStreamMap = new Hashtable<>();
        fsmContext.rtpUdpStreamVector = new Vector<>();
        fsmContext.mediaMessageProviderList = new Vector<>();

        // The outer rsContext refers to the same object, so the state classes can reach the
        // session helper without going through fsmContext.
        this.rsContext = fsmContext.rsContext;

        // Starting the clock here means a new session counts as idle only once 60 seconds have
        // passed without a request.
        rtspRequestTime = System.currentTimeMillis();
    }
    
    
    public String getSessionId() {
        String sessionId;

        // The session id, helper and response are read and written under requestLock, inherited
        // from Fsm, the same lock the other accessors use.
        synchronized (requestLock) {
            sessionId = fsmContext.sessionId;
        }

        return sessionId;
    }
    
    
    public void setSessionId(String sessionId) {
        synchronized (requestLock) {
            fsmContext.sessionId = sessionId;
        }
    }


    /**
     * Set the RTSP helper to be used for this session.
     * 
     * Each session has their own helper to manage session specific data
     *  such as the sequence number sent to the client.
     *  
     * @param sessionHelper
     */
    public void setSessionHelper(RtspServerSessionHelper sessionHelper) {
        synchronized (requestLock) {
            // This helper supplies the trailing headers for every rejection response built in the
            // getAction methods.
            fsmContext.rsContext.rtspSessionHelper = sessionHelper;
        }
    }
    
    /**
     * Get response message to send to client device.
     * 
     * @return
     */
    public FullHttpResponse getRtspResponse() {
        FullHttpResponse rtspResponse;

        // Returns whatever response the context last held, such as the METHOD_NOT_VALID responses
        // stored by rejection branches, or null if nothing has stored one.
        synchronized (requestLock) {
            rtspResponse = fsmContext.rtspResponse;
        }

        return rtspResponse;
    }
    
    
    // Interleaved channels are tracked as audio IPC streams.
    public boolean isUsingInterleaved(int channelId) {
        boolean isChannelUsed;

        synchronized (requestLock) {
            // The channel id is boxed to an Integer key of rtpIpcStreamMap, so a channel counts as
            // in use only once a stream is registered under it.
            isChannelUsed = fsmContext.rtpIpcStreamMap.containsKey(channelId);
        }

        return isChannelUsed;
    }
    
    
    /**
     * Used to determine if the client has not talked within the last minute.
     * 
     * @return
     */
    public boolean isIdle() {
        boolean isIdle;

        synchronized (requestLock) {
            long now = System.currentTimeMillis();
            // The test is strictly greater than 60000 ms: with the last request at t=0, the
            // session is not idle at t=60000 but is idle at t=60001.
            isIdle = (now - rtspRequestTime) > 60000L;
        }

        return isIdle;
    }

    /**
     * Check whether the FSM is completed yet.
     * 
     * @return
     */
    public boolean isProcessingComplete() {
        boolean isComplete;
        
        synchronized (requestLock) {
            // Completion means the current state is FINAL, whose getAction maps every event to no
            // action.
            isComplete = currentState.getId() == FINAL_STATE_ID;
        }
        
        return isComplete;
    }
}
