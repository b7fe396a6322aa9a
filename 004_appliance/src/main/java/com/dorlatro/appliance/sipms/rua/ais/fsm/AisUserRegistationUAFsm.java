/*
 * Drives the registration of one AoR binding through initial, registering, registered,
 * deregistering and final states. Each state is an inner class that maps an incoming event id to
 * an action or a transition. The initial state sends the first REGISTER and the registering state
 * judges the registrar's response. The registered state refreshes at half the granted lifetime or
 * starts removal, and deregistering always ends in the final state. All states share one context
 * holding the Call-ID, the CSeq counter, the granted lifetime and the retry backoff.
 */
package com.dorlatro.appliance.sipms.rua.ais.fsm;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;
import com.dorlatro.util.LogUtility;

import javax.sip.ResponseEvent;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AisUserRegistationUAFsm extends Fsm
{
    private static Logger logger = LoggerFactory.getLogger(AisUserRegistationUAFsm.class);

    /**
     * These event ids reuse some of the numbers of the state ids below. The two sets never meet:
     * events are matched in getAction and states in getState.
     */
    public static final int SIP_REQUEST_EVENT_ID = 1025;
    public static final int SIP_RESPONSE_EVENT_ID = 1026;
    public static final int SIP_TX_END_EVENT_ID = 1027;
    public static final int SIP_DLG_END_EVENT_ID = 1028;
    public static final int SIP_TIMEOUT_EVENT_ID = 1029;
    public static final int SIP_IOEXCEPTION_EVENT_ID = 1030;
    public static final int CHECK_BINDING_EVENT_ID = 1031;
    public static final int REMOVE_BINDING_EVENT_ID = 1032;

    /**
     * The literal ids 1 and 2 used below are the initial and final states, as getState shows.
     */
    private static final int REGISTERING_STATE_ID = 1025;
    private static final int REGISTERED_STATE_ID = 1026;
    private static final int DEREGISTERING_STATE_ID = 1027;

    /**
     * Created in the field initializer, before the constructor body fills in the binding, Call-ID
     * and counters.
     */
    private AisUserRegistationUAFsmContext fsmContext = new AisUserRegistationUAFsmContext(this);

    private class InitialState extends FsmState
    {
        /**
         * Set when this state object is built; registration waits until the backoff has passed
         * since then.
         */
        private long timeMark = System.currentTimeMillis();

        public InitialState()
        {
            super(1);
        }

        @Override
        protected FsmBasicAction getEntryAction()
        {
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, fsmContext.callId, "AIS User Registration UA in INITIAL state");
            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> e)
        {
            switch (e.getId())
            {
                // The backoff starts at zero, so the first check registers at once. After that it
                // is one minute: when a failure brings the machine back here, the next REGISTER
                // goes out only on a check at least 60,000 ms after this state object was built.
                case CHECK_BINDING_EVENT_ID:
                    long timeNow = System.currentTimeMillis();
                    if (timeNow - timeMark < fsmContext.backoffMs)
                        return null;
                    // We just made a request so do this for next time
                    fsmContext.backoffMs = 60000; // 1min
                    timeMark = System.currentTimeMillis();
                    // Moves to registering on pass; no fail transition is given.
                    return new AddBindingAction(fsmContext, new FsmTransition(REGISTERING_STATE_ID), null);

                // Removal before any REGISTER was sent skips deregistration and goes straight to
                // the final state.
                case REMOVE_BINDING_EVENT_ID:
                    return new FsmTransitionAction(2);

                default:
                    return null;
            }
        }
    }

    private class RegisteringState extends FsmState
    {
        public RegisteringState()
        {
            super(REGISTERING_STATE_ID);
        }

        @Override
        protected FsmBasicAction getEntryAction()
        {
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, fsmContext.callId, "AIS User Registration UA in REGISTERING state");
            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> e)
        {
            switch (e.getId())
            {
                case SIP_RESPONSE_EVENT_ID:
                    ResponseEvent sipEvent = (ResponseEvent)e.getArgument();
                    Response sipResponse = sipEvent.getResponse();
                    // Any response other than 401, 407 or 423 goes to OnSipRegisterResponseAction.
                    // That action leads to registered on pass, or back to initial for another
                    // attempt on fail. Those three statuses lead only to the final state.
                    if (sipResponse.getStatusCode() != Response.UNAUTHORIZED &&
                            sipResponse.getStatusCode() != Response.PROXY_AUTHENTICATION_REQUIRED &&
                            sipResponse.getStatusCode() != Response.INTERVAL_TOO_BRIEF)
                        return new OnSipRegisterResponseAction(
                                    fsmContext, new FsmTransition(REGISTERED_STATE_ID), new FsmTransition(1));
                    return new OnSipRegisterResponseAction(
                                fsmContext, null, new FsmTransition(2));

                // A timeout or transport error returns to initial, where the one-minute backoff
                // delays the next attempt.
                case SIP_TIMEOUT_EVENT_ID:
                case SIP_IOEXCEPTION_EVENT_ID:
                    return new FsmTransitionAction(1);

                case REMOVE_BINDING_EVENT_ID:
                    return new FsmTransitionAction(2);

                default:
                    return null;
            }
        }
    }

    private class RegisteredState extends FsmState
    {
        private long timeMark = System.currentTimeMillis();
        private long timeDelta;

        /**
         * For example, a 3600 s lifetime gives a refresh after 1,800,000 ms.
         */
        public RegisteredState()
        {
            super(REGISTERED_STATE_ID);
            // 50% of the binding lifetime
            timeDelta = fsmContext.expiresMs / 2;
        }

        @Override
        protected FsmBasicAction getEntryAction()
        {
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, fsmContext.callId, "AIS User Registration UA in REGISTERED state");
            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> e)
        {
            switch (e.getId())
            {
                case CHECK_BINDING_EVENT_ID:
                    long timeNow = System.currentTimeMillis();
                    // Checks made before half the lifetime has passed are ignored. The refresh
                    // then moves to registering to await the response, or to final on fail.
                    if (timeNow - timeMark < timeDelta)
                        return null;
                    timeMark = System.currentTimeMillis();
                    return new RefreshBindingAction(fsmContext, new FsmTransition(REGISTERING_STATE_ID), new FsmTransition(2));

                case REMOVE_BINDING_EVENT_ID:
                    // Removal hands over to RemoveBindingAction, which moves to deregistering on
                    // pass or to final on fail.
                    return new RemoveBindingAction(fsmContext, new FsmTransition(DEREGISTERING_STATE_ID), new FsmTransition(2));

                default:
                    return null;
            }
        }
    }

    private class DeregisteringState extends FsmState
    {
        public DeregisteringState()
        {
            super(DEREGISTERING_STATE_ID);
        }

        @Override
        protected FsmBasicAction getEntryAction()
        {
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, fsmContext.callId, "AIS User Registration UA in DEREGISTERING state");
            return null;
        }

        @Override
        protected FsmAction getAction(FsmEvent<?> e)
        {
            switch (e.getId())
            {
                case SIP_RESPONSE_EVENT_ID:
                    ResponseEvent sipEvent = (ResponseEvent)e.getArgument();
                    Response sipResponse = sipEvent.getResponse();
                    // Every event handled here ends in the final state, whether the response
                    // passes, fails or asks for authentication, or the request times out.
                    if (sipResponse.getStatusCode() != Response.UNAUTHORIZED &&
                            sipResponse.getStatusCode() != Response.PROXY_AUTHENTICATION_REQUIRED)
                        return new OnSipRegisterResponseAction(
                                fsmContext, new FsmTransition(2), new FsmTransition(2));
                    return new OnSipRegisterResponseAction(
                            fsmContext, null, new FsmTransition(2));

                case SIP_TIMEOUT_EVENT_ID:
                case SIP_IOEXCEPTION_EVENT_ID:
                    return new FsmTransitionAction(2);

                default:
                    return null;
            }
        }
    }

    private class FinalState extends FsmState
    {
        public FinalState()
        {
            super(2);
        }

        @Override
        protected FsmBasicAction getEntryAction()
        {
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, fsmContext.callId, "AIS User Registration UA in FINAL state");
            return null;
        }

        /**
         * The final state ignores every event, so the machine stops here.
         */
        @Override
        protected FsmAction getAction(FsmEvent<?> e)
        {
            return null;
        }
    }

    /**
     * Builds a new state object on each call, so timers held in state fields start from that call;
     * unknown ids give null.
     */
    @Override
    protected FsmState getState(int stateId)
    {
        switch(stateId)
        {
            case 1:
                return new InitialState();

            case REGISTERING_STATE_ID:
                return new RegisteringState();

            case REGISTERED_STATE_ID:
                return new RegisteredState();

            case DEREGISTERING_STATE_ID:
                return new DeregisteringState();

            case 2:
                return new FinalState();

            default:
                return null;
        }
    }

    /**
     * Every REGISTER for this binding shares the Call-ID taken here from the SIP helper. CSeq
     * starts at 1, and the lifetime and backoff both start at zero.
     */
    public AisUserRegistationUAFsm(SipRegistrationUAContext ruaContext, SipAoRBinding aorBinding)
    {
        this.fsmContext.ruaContext = ruaContext;
        this.fsmContext.aorBinding = aorBinding;
        this.fsmContext.callId = ruaContext.sipHelper.getCallId();
        this.fsmContext.cSeq = 1L;
        this.fsmContext.expiresMs = 0;
        this.fsmContext.backoffMs = 0;
    }

    public String getCallId()
    {
        return fsmContext.callId;
    }

    /**
     * Reads the inherited current state while holding the inherited requestLock, and reports
     * whether its id is 2, the final state.
     */
    public boolean isBindingRemoved()
    {
        boolean removed = false;
        synchronized (requestLock)
        {
            removed = currentState.getId() == 2;
        }
        return removed;
    }
}
