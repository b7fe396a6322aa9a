/*
 * Drives one address-of-record binding through registration, periodic refresh and removal,
 * choosing an action for each event according to the current state. The constructor fills the
 * shared SipUserRegistationUAFsmContext. The four action classes read and update its Call-ID, CSeq
 * counter, expiry, back-off and stored REGISTER. CHECK_BINDING events start registration from
 * INITIAL and trigger refreshes from REGISTERED. REGISTER responses move REGISTERING and
 * DEREGISTERING on, and REMOVE_BINDING leads toward the final state, whose id isBindingRemoved
 * tests.
 */
package com.dorlatro.appliance.sipms.rua.sip.fsm;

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

public class SipUserRegistationUAFsm extends Fsm {
	private static Logger logger = LoggerFactory.getLogger(SipUserRegistationUAFsm.class);
	
    /**
     * Event ids share numbers with the state ids below, but they are only matched against FsmEvent
     * ids inside getAction, so the overlap does not mix the two.
     */
    public static final int SIP_REQUEST_EVENT_ID = 0x401;
    public static final int SIP_RESPONSE_EVENT_ID = 0x402;
    public static final int SIP_TX_END_EVENT_ID = 0x403;
    public static final int SIP_DLG_END_EVENT_ID = 0x404;
    public static final int SIP_TIMEOUT_EVENT_ID = 0x405;
    public static final int SIP_IOEXCEPTION_EVENT_ID = 0x406;
    public static final int CHECK_BINDING_EVENT_ID = 0x407;
    public static final int REMOVE_BINDING_EVENT_ID = 0x408;
    
    private static final int REGISTERING_STATE_ID = 0x401;
    private static final int REGISTERED_STATE_ID = 0x402;
    private static final int DEREGISTERING_STATE_ID = 0x403;
	
	/**
	 * Built during field initialisation with this machine; the constructor body then fills in its
	 * values.
	 */
	private SipUserRegistationUAFsmContext fsmContext = new SipUserRegistationUAFsmContext(this);
	
	// ===================================================================================================
	// States
	// ===================================================================================================

	private class InitialState extends FsmState {
		/**
		 * The mark is taken when the state object is built, and getState builds a new InitialState
		 * on each call for id 1, so the back-off counts from that moment or from the last attempt.
		 */
		private long timeMark = System.currentTimeMillis();
		
		public InitialState() {
			super(1);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
	    	    if (logger.isDebugEnabled()) 
	    	    	    LogUtility.debug(logger, fsmContext.callId,
	    	    	    	    "SIP User Registration UA in INITIAL state");
	    		return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch(event.getId()) {
			
			case CHECK_BINDING_EVENT_ID:
				// (Re-)attempt to register binding, backing off after a failure
    				long timeNow = System.currentTimeMillis();
    				// With backoffMs at 0 from the constructor, the first check registers at once.
    				// After that, 60000 makes each new attempt wait a minute past the mark, e.g. a
    				// check 30000 ms after it is ignored.
    				if (timeNow - timeMark < fsmContext.backoffMs) return null;
    				fsmContext.backoffMs = 60000;
    				timeMark = System.currentTimeMillis();
				// Only a pass transition, to REGISTERING, is given; after a failed send, a later
				// check past the back-off builds a fresh REGISTER.
				return new AddBindingAction(fsmContext, 
						new FsmTransition(REGISTERING_STATE_ID), null);
				
			case REMOVE_BINDING_EVENT_ID:
				// No binding has been sent yet, so removal needs no request and moves straight to
				// the final state.
				return new FsmTransitionAction(2);
			}
			return null;
		}
	}
	
	private class RegisteringState extends FsmState {
		public RegisteringState() {
			super(REGISTERING_STATE_ID);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
	    	    if (logger.isDebugEnabled()) 
	    	    	    LogUtility.debug(logger, fsmContext.callId,
	    	    	    	    "SIP User Registration UA in REGISTERING state");
    	    	    		
			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch(event.getId()) {
		
			case SIP_RESPONSE_EVENT_ID: {
				ResponseEvent sipEvent = (ResponseEvent) event.getArgument();
				Response sipResponse = sipEvent.getResponse();
				// Responses other than 401, 407 and 423 settle the attempt: a 200 with a positive
				// expiry passes to REGISTERED, and anything that fails returns to INITIAL for a
				// backed-off retry.
				if (sipResponse.getStatusCode() != Response.UNAUTHORIZED && 
					sipResponse.getStatusCode() != Response.PROXY_AUTHENTICATION_REQUIRED && 
					sipResponse.getStatusCode() != Response.INTERVAL_TOO_BRIEF) {
					return new OnSipRegisterResponseAction(fsmContext, 
							new FsmTransition(REGISTERED_STATE_ID), 
							new FsmTransition(1));
				}
				else {
					// For challenges and 423 a new request is sent and no pass transition is
					// given, since another response is expected; a failed retry goes to the final
					// state.
					return new OnSipRegisterResponseAction(fsmContext, 
							null, new FsmTransition(2));
				}
			}
				
			case SIP_TIMEOUT_EVENT_ID:
			case SIP_IOEXCEPTION_EVENT_ID:
				// Timeout or I/O trouble returns to INITIAL, where a check after the back-off
				// sends a new REGISTER.
				return new FsmTransitionAction(1);
				
			case REMOVE_BINDING_EVENT_ID:
				// Removal while a REGISTER is outstanding goes to the final state without sending
				// a removal request.
				return new FsmTransitionAction(2);
			}
			return null;
		}
	}
	
	private class RegisteredState extends FsmState {
		private long timeMark = System.currentTimeMillis();
		private long timeDelta;
		
		public RegisteredState() {
			super(REGISTERED_STATE_ID);
			// The refresh interval is half the expiry held in the context when this object is
			// built, e.g. expiresMs 3600000 gives a refresh 1800000 ms after timeMark.
			this.timeDelta =  fsmContext.expiresMs / 2L;
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
	    	    if (logger.isDebugEnabled()) 
	    	    	    LogUtility.debug(logger, fsmContext.callId,
	    	    	    	    "SIP User Registration UA in REGISTERED state");
    	    	    		
			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch(event.getId()) {
			
			case CHECK_BINDING_EVENT_ID:
				// A re-attempt to re-register binding 
				long timeNow = System.currentTimeMillis();
				// Checks that arrive before half the expiry has passed are ignored; the mark then
				// moves so the next refresh waits another full interval.
				if (timeNow - timeMark < timeDelta) return null;
				timeMark = System.currentTimeMillis();
				// A sent refresh returns to REGISTERING so its response is checked again; a
				// refresh that cannot be sent ends in the final state.
				return new RefreshBindingAction(fsmContext, 
						new FsmTransition(REGISTERING_STATE_ID), 
						new FsmTransition(2));
				
			case REMOVE_BINDING_EVENT_ID:
				// A sent removal waits in DEREGISTERING for its response, and a failed send ends
				// in the final state.
				return new RemoveBindingAction(fsmContext, 
						new FsmTransition(DEREGISTERING_STATE_ID), 
						new FsmTransition(2));
			}
			return null;
		}
	}
	
	private class DeregisteringState extends FsmState {
		public DeregisteringState() {
			super(DEREGISTERING_STATE_ID);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
	    	    if (logger.isDebugEnabled()) 
	    	    	    LogUtility.debug(logger, fsmContext.callId,
	    	    	    	    "SIP User Registration UA in DEREGISTERING state");
	    		return null;
		}
	
		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			switch(event.getId()) {
			
			case SIP_RESPONSE_EVENT_ID:
				ResponseEvent sipEvent = (ResponseEvent) event.getArgument();
				Response sipResponse = sipEvent.getResponse();
				// Removal answers lead to the final state whether OnSipRegisterResponseAction
				// passes or fails; only challenges get no pass transition, as a resent request is
				// outstanding.
				if (sipResponse.getStatusCode() != Response.UNAUTHORIZED && 
					sipResponse.getStatusCode() != Response.PROXY_AUTHENTICATION_REQUIRED) {
					return new OnSipRegisterResponseAction(
							fsmContext, new FsmTransition(2), new FsmTransition(2));
				}
				else {
					return new OnSipRegisterResponseAction(
							fsmContext, null, new FsmTransition(2));
				}
			
			case SIP_TIMEOUT_EVENT_ID:
			case SIP_IOEXCEPTION_EVENT_ID:
				// Without a usable answer the binding is treated as removed.
				return new FsmTransitionAction(2);
			}
			return null;
		}
	}
	
	private class FinalState extends FsmState {
		public FinalState() {
			super(2);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
	    	    if (logger.isDebugEnabled()) 
	    	    	    LogUtility.debug(logger, fsmContext.callId,
	    	    	    	    "SIP User Registration UA in FINAL state");
	    		return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			return null;
		}
	}

	@Override
	protected FsmState getState(int stateId) {
		switch(stateId) {
		case 1:
			// getState builds a new state object on every call, so per-state values such as
			// timeMark and timeDelta start from the object's creation.
			return new InitialState();
			
		case 2:
			return new FinalState();
			
		case REGISTERING_STATE_ID:
			return new RegisteringState();
			
		case REGISTERED_STATE_ID:
			return new RegisteredState();
			
		case DEREGISTERING_STATE_ID:
			return new DeregisteringState();
		}
		return null;
	}
	
	//===================================================================================================
	// Constructor
	//===================================================================================================
    public SipUserRegistationUAFsm(
    	    SipRegistrationUAContext ruaContext,
		SipAoRBinding aorBinding) {
    	    fsmContext.ruaContext = ruaContext;
    	    fsmContext.aorBinding = aorBinding;
    	    // One Call-ID from the helper is used for every REGISTER of this binding; CSeq starts
    	    // at 1 and the back-off at 0, so the first check registers immediately.
    	    fsmContext.callId = ruaContext.sipHelper.getCallId();
    	    fsmContext.cSeq = 1L;
    	    fsmContext.expiresMs = 0L;
    	    fsmContext.backoffMs = 0L;
    }
    
    //===================================================================================================
    // Interface methods
    //===================================================================================================
    public String getCallId() {
    		return fsmContext.callId;
    }
    
    public boolean isBindingRemoved() {
    		synchronized(requestLock) {
    			// True in the final state, which removal reaches but so do failures such as an
    			// unsent refresh or a failed challenge retry; requestLock and currentState come
    			// from Fsm.
    			return (currentState.getId() == 2);
    		}
    }
}
