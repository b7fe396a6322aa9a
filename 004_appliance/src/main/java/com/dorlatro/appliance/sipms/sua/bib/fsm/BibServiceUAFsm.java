package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmActionSequence;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;
import com.dorlatro.util.LogUtility;

import java.util.Hashtable;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FSM to process a recording session.
 *
 * Call flow is as follows.
 *
 * <pre>
 *                    UE/BiB
 *                      |
 *                      | INVITE(sdp)
 *                      |----------->
 *                      |
 *                      |  100 Trying
 *                      |------------>
 *                      |
 *                      |  118 Ring
 *                      |------------>
 *                      |
 *                      |     200 OK
 *                      |------------------>
 *                      |                    ACK(sdp)
 *                      |<-------------------------
 *                      |
 *      Publish Metadata|
 *          Publish RTP |
 * </pre>
 *
 * TODO Add support for early media
 */
public class BibServiceUAFsm extends Fsm {

    private static Logger logger = LoggerFactory.getLogger(BibServiceUAFsm.class);

    /**
     * State ids and event ids share numeric values (1025 and 1026 are both), but they are separate
     * sets. getState switches on state ids, and getAction switches on event ids.
     */
    private static final int ANNOUNCE_STATE_ID = 1;
    private static final int START_STATE_ID = 1025;
    private static final int ACTIVE_STATE_ID = 1026;

    private static final int FINAL_STATE_ID = 2;

    /**
     * Event ids must stay unique within this set, because each state's getAction switches on them.
     */
    public static final int END_PROCESSING_EVENT_ID = 1025;
    public static final int SIP_REQUEST_EVENT_ID = 1026;
    public static final int SIP_RESPONSE_EVENT_ID = 1027;
    public static final int SIP_TX_END_EVENT_ID = 1028;
    public static final int SIP_DLG_END_EVENT_ID = 1029;
    public static final int SIP_TIMEOUT_EVENT_ID = 1030;
    public static final int SIP_IOEXCEPTION_EVENT_ID = 1031;

    public static final int RTP_EVENT_ID = 1032;

    /**
     * The context is created during field initialisation. Its fields stay null or zero until the
     * constructor body fills them in.
     */
    private BibServiceUAFsmContext fsmContext = new BibServiceUAFsmContext(this);

    private BibServiceUAFsmActionUtility fsmActionUtility;


    /**
     * FSM Announce State
     */
    private class AnnounceState extends FsmState {
        public AnnounceState() {

            super(ANNOUNCE_STATE_ID);

        }


        @Override
        protected FsmBasicAction getEntryAction() {

        	LogUtility.debug(logger, fsmContext.sessionId, "BiB Service UA in ANNOUNCE state");

            return null;

        }


        /**
         * Only an INVITE moves this state forward. Every other request is logged and produces no
         * action.
         */
        @Override
        protected FsmAction getAction(FsmEvent<?> e) {

            switch (e.getId()) {

                // EndProcessingAction is not run here, so nothing is stopped or published when
                // processing ends in this state.
                case END_PROCESSING_EVENT_ID: {
                    /*
                     * A SIP session has been started to announce something
                     * using RTP/AVP. Terminate processing.
                    */
                    return new FsmTransitionAction(FINAL_STATE_ID);
                }

                case SIP_REQUEST_EVENT_ID: {

                    RequestEvent sipEvent = (RequestEvent) e.getArgument();
                    Request sipRequest = sipEvent.getRequest();

                    // compareTo() == 0 is an exact, case-sensitive match on the method name.
                    if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) {
                        /*
                         * This is the first SIP INVITE for the sesssion.
                         * Process the INVITE to determine the SDP for the
                         * session. If all is OK then accept the invite.
                         */
                        return new OnInitialSipInviteAction(fsmContext, fsmActionUtility,
                                             new FsmTransition(START_STATE_ID),
                                             new FsmTransition(FINAL_STATE_ID));
                    }

                    else {

                    	LogUtility.warn(logger, fsmContext.sessionId, "BiB Service UA in ANNOUNCE state received unexpected SIP " + sipRequest.getMethod());

                        return null;

                    }

                }

            }

            return null;
        }

    }


    /**
     * FSM Start State
     */
    private class StartState extends FsmState {
        public StartState() {

            super(START_STATE_ID);

        }


        @Override
        protected FsmBasicAction getEntryAction() {

        	LogUtility.debug(logger, fsmContext.sessionId, "BiB Service UA in START state");

            return null;

        }


        @Override
        protected FsmAction getAction(FsmEvent<?> e) {

            switch (e.getId()) {

                case END_PROCESSING_EVENT_ID: {
                    /*
                     * A SIP session has been started to announce something
                     * using RTP/AVP. Terminate processing.
                    */
                    FsmActionSequence actionSequence = new FsmActionSequence();

                    // The order matters: streams are stopped and END is published while the FSM is
                    // still in START, and only then does it move to FINAL.
                    actionSequence.add(new EndProcessingAction(fsmContext, fsmActionUtility));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    return actionSequence;
                }

                case SIP_REQUEST_EVENT_ID: {

                    RequestEvent sipEvent = (RequestEvent) e.getArgument();
                    Request sipRequest = sipEvent.getRequest();

                    if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) {
                        /*
                         * A further INVITE before the session is active.
                         * Process the INVITE and stay in this state.
                         */
                        return new OnSipInviteAction(fsmContext, null, null);
                    }

                    else if (sipRequest.getMethod().compareTo(Request.ACK) == 0) {
                        /*
                         * Complete the SIP transaction for the INVITE
                         * that was sent in response to the initial SIP
                         * INVITE that was received. If all is good
                         * then transition to the Active state.
                         */
                        return new OnInitialSipInviteOkAckAction(fsmContext, fsmActionUtility,
                                             new FsmTransition(ACTIVE_STATE_ID),
                                             new FsmTransition(FINAL_STATE_ID));
                    }

                    else if (sipRequest.getMethod().compareTo(Request.CANCEL) == 0) {
                        /*
                         * The ended the initial SIP transaction before it
                         * was accepted. Discard the session.
                         */
                        return new OnInitialSipCancelAction(fsmContext,
                                             new FsmTransition(FINAL_STATE_ID),
                                             new FsmTransition(FINAL_STATE_ID));
                    }

                    else {

                    	LogUtility.warn(logger, fsmContext.sessionId, "BiB Service UA in START state received unexpected SIP " + sipRequest.getMethod());

                        return null;

                    }

                }

                case SIP_TIMEOUT_EVENT_ID: {
                    /*
                     * The SIP transaction has timed out. Terminate the
                     * session.
                     */
                    return new OnSipTimeoutAction(fsmContext, fsmActionUtility,
                                                     new FsmTransition(FINAL_STATE_ID));
                }

                case SIP_IOEXCEPTION_EVENT_ID: {
                   /*
                    * There was ans IO error processing the SIP
                    * transaction. Terminate the session.
                    */
                   return new OnSipIOExceptionAction(fsmContext, fsmActionUtility,
                                                     new FsmTransition(FINAL_STATE_ID));
               }

            }

            return null;
        }

    }


    /**
     * FSM Active State
     */
    private class ActiveState extends FsmState {
        /**
         * One ReadRtpAction per state instance is returned for every RTP event, so RTP handling
         * does not allocate a new action per packet.
         */
        private ReadRtpAction readRtpAction;

        public ActiveState() {

            super(ACTIVE_STATE_ID);

            readRtpAction = new ReadRtpAction(fsmContext, fsmActionUtility);

        }


        @Override
        protected FsmBasicAction getEntryAction() {

        	LogUtility.debug(logger, fsmContext.sessionId, "BiB Service UA in ACTIVE state");

            return null;

        }


        @Override
        protected FsmAction getAction(FsmEvent<?> e) {

            switch (e.getId()) {

                case END_PROCESSING_EVENT_ID: {
                    /*
                     * The local user bye'd the SIP session. End the session.
                     */
                    FsmActionSequence actionSequence = new FsmActionSequence();

                    // As in START, stopping and publishing happen before the move to FINAL.
                    actionSequence.add(new EndProcessingAction(fsmContext, fsmActionUtility));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    return actionSequence;
                }

                case SIP_REQUEST_EVENT_ID: {

                    RequestEvent sipEvent = (RequestEvent) e.getArgument();
                    Request sipRequest = sipEvent.getRequest();

                    if (sipRequest.getMethod().compareTo(Request.BYE) == 0) {
                        /*
                         * The remote user bye'd the SIP session. End the session.
                         */
                        return new OnSipByeAction(fsmContext, new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
                    }

                    else if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) {
                        /*
                         * This is a re-INVITE for the sesssion.
                         * Process the INVITE to determine the SDP for the
                         * session and accept the invite.
                         */
                        return new OnSipInviteAction(fsmContext, null, null);
                    }

                    else if (sipRequest.getMethod().compareTo(Request.ACK) == 0) {
                        /*
                         * Complete the SIP transaction for an INVITE
                         * received while the session is active.
                         */
                        return new OnSipInviteOkAckAction(fsmContext, fsmActionUtility,
                                                     null, null);
                    }

                    else if (sipRequest.getMethod().compareTo(Request.CANCEL) == 0) {
                        /*
                         * The remote user cancelled a pending SIP transaction.
                         */
                        return new OnSipCancelAction(fsmContext,
                                             null, null);
                    }

                    else if (sipRequest.getMethod().compareTo(Request.UPDATE) == 0) {
                        /*
                         * Process a SIP UPDATE for the session.
                         */
                        return new OnSipUpdateAction(fsmContext, fsmActionUtility, null, new FsmTransition(FINAL_STATE_ID));
                    }

                    else {

                    	LogUtility.warn(logger, fsmContext.sessionId, "BiB Service UA in ACTIVE state received unexpected SIP " + sipRequest.getMethod());

                        return null;

                    }

                }

                case SIP_TIMEOUT_EVENT_ID: {
                    /*
                     * The SIP transaction has timed out. Terminate the
                     * session.
                     */
                    return new OnSipTimeoutAction(fsmContext, fsmActionUtility,
                                                     new FsmTransition(FINAL_STATE_ID));
                }

                case SIP_IOEXCEPTION_EVENT_ID: {
                   /*
                    * There was ans IO error processing the SIP
                    * transaction. Terminate the session.
                    */
                   return new OnSipIOExceptionAction(fsmContext, fsmActionUtility,
                                                     new FsmTransition(FINAL_STATE_ID));
               }

               case RTP_EVENT_ID: {
                   /*
                    * Process the received RTP/AVP message
                    */
                   return readRtpAction;
               }

            }

            return null;

        }

    }


    /**
     * FSM Final State
     */
    private class FinalState extends FsmState {
        public FinalState() {

            super(FINAL_STATE_ID);

        }


        @Override
        protected FsmBasicAction getEntryAction() {

        	if (logger.isDebugEnabled()) {
            	LogUtility.debug(logger, fsmContext.sessionId, "BiB Service UA in FINAL state");
            }

            return null;

        }

    }


    /**
     * A new state object is built on every call. An unknown id yields null.
     */
    @Override
    protected FsmState getState(int stateId) {

        switch (stateId) {

            case ANNOUNCE_STATE_ID:
                return new AnnounceState();

            case START_STATE_ID:
                return new StartState();

            case ACTIVE_STATE_ID:
                return new ActiveState();

            case FINAL_STATE_ID:
                return new FinalState();

            default:
                return null;

        }

    }

    /**
     * The sessionId is the caller's fromUri. Stream ids are handed out from 2 upward. The start
     * and end times stay 0 until they are set elsewhere.
     */
    public BibServiceUAFsm(SipServiceUAContext suaContext, String fromUri) {

        fsmContext.suaContext = suaContext;
        fsmContext.uasMap = new Hashtable<>();
        fsmContext.sessionId = fromUri;
        fsmContext.nextStreamId = 1+1;
        fsmContext.sessionStartTime = 0;
        fsmContext.sessionEndTime = 0;

        fsmActionUtility = new BibServiceUAFsmActionUtility(fsmContext);

    }


    /**
     * The read of currentState synchronises on the inherited requestLock.
     */
    public boolean isProcessingComplete() {

        synchronized (requestLock) {

            return currentState.getId() == FINAL_STATE_ID;

        }

    }

}
