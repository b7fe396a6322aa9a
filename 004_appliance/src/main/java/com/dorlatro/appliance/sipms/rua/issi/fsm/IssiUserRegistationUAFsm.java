/*
 * Drives one address-of-record binding through a SIP registration life cycle as a state machine
 * with initial (1), registering, registered, deregistering and final (2) states. Each state maps
 * incoming event ids to an action or a direct transition and returns null for events it ignores.
 * All states and actions share one context object that carries the binding, Call-ID, CSeq, expiry
 * and backoff between them. Registration starts from a CHECK_BINDING event in the initial state
 * and is refreshed by later CHECK_BINDING events once registered. It reaches the final state after
 * a removal request, a deregistration outcome or a failed response action.
 */
package com.dorlatro.appliance.sipms.rua.issi.fsm;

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

public class IssiUserRegistationUAFsm extends Fsm {	
	private static Logger logger = LoggerFactory.getLogger(IssiUserRegistationUAFsm.class);

	// External event requests
	public static final int SIP_REQUEST_EVENT_ID = 0x401; // 1025
	public static final int SIP_RESPONSE_EVENT_ID = 0x402; // 1026
	public static final int SIP_TX_END_EVENT_ID = 0x403; // 1027
	public static final int SIP_DLG_END_EVENT_ID = 0x404; // 1028
	public static final int SIP_TIMEOUT_EVENT_ID = 0x405; // 1029
	public static final int SIP_IOEXCEPTION_EVENT_ID = 0x406; // 1030

	public static final int CHECK_BINDING_EVENT_ID = 0x407; // 1031
	public static final int REMOVE_BINDING_EVENT_ID = 0x408; // 1032

	// States (1 is the initial state, 2 the final state)
	private static final int REGISTERING_STATE_ID = 1025;
	private static final int REGISTERED_STATE_ID = 1026;
	private static final int DEREGISTERING_STATE_ID = 1027;

	// 1 - INITIAL_STATE_ID
	private class InitialState extends FsmState {
		/**
		 * Time of construction or of the last accepted attempt; the backoff is measured from it.
		 */
		private long timeMark;
		
		public InitialState() {
			super(1);
			timeMark = System.currentTimeMillis();
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.callId, "SIP User Registration UA in INITIAL state");
			}
			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			switch(fsmEvent.getId()) {
			case CHECK_BINDING_EVENT_ID: 
			{
				// Check if the backoff timer is running
				long timeNow = System.currentTimeMillis();
				// With backoffMs at its initial 0 the first check proceeds at once; once it is
				// 60000, a check 30 s after timeMark returns null and nothing happens.
				if ((timeNow - timeMark) < fsmContext.backoffMs) {
					return null;
				}
				// Increase the backoff value
				fsmContext.backoffMs = 60 * 1000;
				timeMark = System.currentTimeMillis();
				// Only a pass transition is given, so a successful send moves to REGISTERING.
				return new AddBindingAction(fsmContext, new FsmTransition(REGISTERING_STATE_ID), null);
			}
			case REMOVE_BINDING_EVENT_ID:
				return new FsmTransitionAction(2);
			}
			return null;
		}
	}


	// 1025 - REGISTERING_STATE_ID
	private class RegisteringState extends FsmState {
		public RegisteringState() {
			super(REGISTERING_STATE_ID);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.callId, "SIP User Registration UA in REGISTERING state");
			}
			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			switch(fsmEvent.getId()) {
			case SIP_RESPONSE_EVENT_ID: {
				ResponseEvent sipEvent = (ResponseEvent)fsmEvent.getArgument();
				Response sipResponse = sipEvent.getResponse();
				if ((sipResponse.getStatusCode() == 401) ||
					(sipResponse.getStatusCode() == 407) ||
					(sipResponse.getStatusCode() == 423)) {
					// Statuses 401, 407 and 423 get no pass transition and a fail transition to
					// the final state.
					return new OnSipRegisterResponseAction(fsmContext, null, new FsmTransition(2));						
				}
				// Any other status moves to REGISTERED on pass or back to INITIAL on fail, where
				// the backoff then governs the next attempt.
				return new OnSipRegisterResponseAction(fsmContext, new FsmTransition(REGISTERED_STATE_ID), new FsmTransition(1));					
			}
			case SIP_TIMEOUT_EVENT_ID:
			case SIP_IOEXCEPTION_EVENT_ID:				
				// Timeout and I/O errors return to INITIAL without sending anything, so the next
				// CHECK_BINDING is subject to the backoff.
				return new FsmTransitionAction(1);
			case REMOVE_BINDING_EVENT_ID:
				return new FsmTransitionAction(2);
			}
			return null;
		}
		
		
	}

	// 1026 - REGISTERED_STATE_ID
	private class RegisteredState extends FsmState {
		private long timeDelta;
		private long timeMark;
		/**
		 * Flags latched by events carrying TRUE and acted on at the next CHECK_BINDING; once TRUE,
		 * forceCheck is not cleared within this state object, while a later REMOVE_BINDING event
		 * overwrites forceRemove.
		 */
		private Boolean forceCheck;
		private Boolean forceRemove;

		public RegisteredState() {
			super(REGISTERED_STATE_ID);
			// The refresh interval is half the granted expiry, so expiresMs 3,600,000 gives a
			// refresh 1,800,000 ms after construction.
			timeDelta = fsmContext.expiresMs / 2;
			timeMark = System.currentTimeMillis();
			forceCheck = Boolean.FALSE;
			forceRemove = Boolean.FALSE;
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.callId, "SIP User Registration UA in REGISTERED state");
			}
			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			switch(fsmEvent.getId()) {
			case SIP_REQUEST_EVENT_ID: 
			{
				// Refresh binding
				RefreshBindingAction refreshBindingAction = new RefreshBindingAction(fsmContext, new FsmTransition(REGISTERING_STATE_ID), new FsmTransition(2));
				// Remove binding
				RemoveBindingAction removeBindingAction = new RemoveBindingAction(fsmContext, new FsmTransition(DEREGISTERING_STATE_ID), new FsmTransition(2));
				// Both follow-up actions are built in advance; the request handler runs one of
				// them depending on the incoming request, and that action's transition becomes the
				// result.
				return new OnSipRegisterRequestAction(fsmContext, refreshBindingAction, removeBindingAction);				
			}
			case CHECK_BINDING_EVENT_ID: 
			{
				// A pending forced check wins over a pending forced removal when both are latched.
				if (forceCheck == Boolean.TRUE) {
					return new RefreshBindingAction(fsmContext, new FsmTransition(REGISTERING_STATE_ID), new FsmTransition(2));									
				}
				else
				if (forceRemove == Boolean.TRUE) {
					return new RemoveBindingAction(fsmContext, new FsmTransition(DEREGISTERING_STATE_ID), new FsmTransition(2));									
				}
				
				// The event argument must be a Boolean or null; TRUE only arms the flag and
				// returns, so the forced refresh happens on the next CHECK_BINDING.
				forceCheck = (Boolean)fsmEvent.getArgument();
				if (forceCheck == Boolean.TRUE) {
					return null;
				}

				long timeNow = System.currentTimeMillis();
				// Without a force, a refresh is sent only once timeDelta has elapsed since
				// construction or the previous refresh.
				if ((timeNow - timeMark) < timeDelta) {
					return null;
				}
				timeMark = System.currentTimeMillis();
				return new RefreshBindingAction(fsmContext, new FsmTransition(REGISTERING_STATE_ID), new FsmTransition(2));									
			} 
			case REMOVE_BINDING_EVENT_ID: 
			{
				// Check if this unbinding is forced
				forceRemove = (Boolean)fsmEvent.getArgument();
				if (forceRemove == Boolean.TRUE) {
					return null;
				}				
				
				return new RemoveBindingAction(fsmContext, new FsmTransition(DEREGISTERING_STATE_ID), new FsmTransition(2));				
			}				
			}
			return null;
		}
		
		
	}

	// 1027 - DEREGISTERING_STATE_ID
	private class DeregisteringState extends FsmState {
		public DeregisteringState() {
			super(DEREGISTERING_STATE_ID);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.callId, "SIP User Registration UA in DEREGISTERING state");
			}
			return null;
		}


		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			switch(fsmEvent.getId()) {
			case SIP_RESPONSE_EVENT_ID: {
				ResponseEvent sipEvent = (ResponseEvent)fsmEvent.getArgument();
				Response sipResponse = sipEvent.getResponse();
				if ((sipResponse.getStatusCode() == 401) ||
					(sipResponse.getStatusCode() == 407)) {
					return new OnSipRegisterResponseAction(fsmContext, null, new FsmTransition(2));						
				}
				// Any other response ends in the final state on either outcome; 401 and 407 differ
				// only in having no pass transition.
				return new OnSipRegisterResponseAction(fsmContext, new FsmTransition(2), new FsmTransition(2));					

			}
			case SIP_TIMEOUT_EVENT_ID:
			case SIP_IOEXCEPTION_EVENT_ID:				
				// Unlike REGISTERING, a timeout or I/O error here goes straight to the final
				// state.
				return new FsmTransitionAction(2);
			}
			return null;
		}				
	
	}
	
	// 2 - FINAL_STATE_ID
	private class FinalState extends FsmState {
		public FinalState() {
			super(2);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.callId, "SIP User Registration UA in FINAL state");
			}
			return null;
		}
		
		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			// No events are handled in the final state
			return null;
		}				
	}


	// The FSM Context
	private IssiUserRegistationUAFsmContext fsmContext;

	@Override
	protected FsmState getState(int stateId) {
		// Each call returns a new state object, so per-state fields such as timeMark and the force
		// flags start fresh whenever a state is constructed; unknown ids yield null.
		switch(stateId) {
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

	public IssiUserRegistationUAFsm(SipRegistrationUAContext ruaContext, SipAoRBinding aorBinding) {
		// Seeds the shared context: CSeq starts at 1, and backoffMs 0 lets the first CHECK_BINDING
		// in INITIAL register at once. The Call-ID is taken from the helper once and used by
		// AddBindingAction for each REGISTER it builds.
		this.fsmContext = new IssiUserRegistationUAFsmContext(this);
   		fsmContext.ruaContext = ruaContext;
    	fsmContext.aorBinding = aorBinding;
		fsmContext.callId = ruaContext.sipHelper.getCallId();
		fsmContext.cSeq = 1;
		fsmContext.expiresMs = 0;
		fsmContext.backoffMs = 0;
	}

	public String getCallId() {
		return fsmContext.callId;
	}
	
	public boolean isBindingRemoved() {
		// These queries read currentState under requestLock, both inherited from Fsm.
		synchronized(requestLock){
			return (currentState.getId() == 2);
		}
	}

	public boolean isCheckingBinding() {
		synchronized(requestLock){
			return (currentState.getId() == REGISTERING_STATE_ID);
		}
	}
	
	public boolean isRemovingBinding() {
		synchronized(requestLock){
			return (currentState.getId() == DEREGISTERING_STATE_ID);
		}
	}
	

};
