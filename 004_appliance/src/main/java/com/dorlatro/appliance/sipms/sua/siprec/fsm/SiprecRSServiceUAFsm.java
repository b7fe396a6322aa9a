/*
 * Drives one SIPREC recording session on the server side through three states: INVITING, ACTIVE
 * and FINAL. Each state turns incoming events into actions, which are built around the shared
 * SiprecRSServiceUAFsmContext and its action utility. In INVITING, an INVITE starts the session, a
 * CANCEL ends it and an ACK moves it to ACTIVE. ACTIVE handles BYE, re-INVITE and RTP reads. Every
 * path, including end-of-processing from either working state, leads to FINAL, whose entry action
 * releases the RTP ports. The constructor fills the context before it creates the action utility,
 * so the utility sees a populated context.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceType;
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

import gov.nist.javax.sip.Utils;

import java.util.Hashtable;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIPREC Session UA FSM
 */
public class SiprecRSServiceUAFsm extends Fsm {
	
	private static Logger logger = LoggerFactory.getLogger(SiprecRSServiceUAFsm.class);
	
	public static final int END_PROCESSING_EVENT_ID=1025;
	public static final int SIP_REQUEST_EVENT_ID=1026;
	public static final int SIP_RESPONSE_EVENT_ID=1027;
	public static final int SIP_TX_END_EVENT_ID=1028;
	public static final int SIP_DLG_END_EVENT_ID=1029;
	public static final int SIP_TIMEOUT_EVENT_ID=1030;
	public static final int SIP_IOEXCEPTION_EVENT_ID=1031;
	public static final int RTP_EVENT_ID=1032;
	
	private static final int INVITING_STATE_ID = 1;
	private static final int ACTIVE_STATE_ID = 1025;
	private static final int FINAL_STATE_ID = 2;
	
	/**
	 * Created when the field is initialised, before the constructor body runs, so the constructor
	 * can assign its fields directly.
	 */
	private SiprecRSServiceUAFsmContext fsmContext = new SiprecRSServiceUAFsmContext(this);
	private SiprecRSServiceUAFsmActionUtility fsmActionUtility;
	
	/** Inviting State */
	private class InvitingState extends FsmState {
		
		public InvitingState() {
			super(INVITING_STATE_ID);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
			
			if (logger.isDebugEnabled())
				LogUtility.debug(logger, fsmContext.siprecRsSessionId,
					"SIPrec Recording Session UA in INVITING state");
			return null;
		}
		
		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			
			switch (event.getId()) {
			
				// Both working states handle end-of-processing the same way: first the end action
				// runs, then the transition to FINAL, in that order.
				case END_PROCESSING_EVENT_ID : {
		    	
					FsmActionSequence actionSequence = new FsmActionSequence();
		    	
					// Signal end of processing
					actionSequence.add(new EndProcessingAction(fsmContext, fsmActionUtility));
		    	
					// Transition to final state
					actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));
		    	
					return actionSequence;
				}
		    	
		    case SIP_REQUEST_EVENT_ID : {
		    	
		    	RequestEvent sipEvent = (RequestEvent) event.getArgument();
					Request sipRequest = sipEvent.getRequest();
		    	
					// Every branch below returns, so control never falls out of this case into the
					// next one.
					if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) {
			
						// Handle the initial INVITE
						return new OnSipInviteAction(fsmContext, fsmActionUtility, null,
							new FsmTransition(FINAL_STATE_ID));
					}
					else if (sipRequest.getMethod().compareTo(Request.ACK) == 0) {
				
						// Transition directly to active state
						return new FsmTransitionAction(ACTIVE_STATE_ID);
					}
					else if (sipRequest.getMethod().compareTo(Request.CANCEL) == 0) {
			
						// Handle the CANCEL
						return new OnSipCancelAction(fsmContext, fsmActionUtility,
							new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
					}
					else {
			
						// An unexpected request logs a warning and gets its own action but causes
						// no state change.
						LogUtility.warn(logger, fsmContext.siprecRsSessionId,
							"SIPrec Recording Service UA in INVITING state received unexpected SIP " +
							sipRequest.getMethod());
				
						// Handle the unexpected request
						return new OnSipUnexpectedAction(fsmContext);
					}
		    }
			}
			// Any other event, such as an RTP or timeout event, is ignored while inviting.
			return null;
		}
	}

	/** Active State */
	private class ActiveState extends FsmState {
		
		public ActiveState() {
			super(ACTIVE_STATE_ID);
			// The RTP read action is built once for each ActiveState object and reused for every
			// RTP event it receives.
			readRtpAction = new ReadRtpAction(fsmContext);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
			
			if (logger.isDebugEnabled())
				LogUtility.debug(logger, fsmContext.siprecRsSessionId,
					"SIPrec Recording Session UA in ACTIVE state");
			return null;
		}
		
		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			
			switch (event.getId()) {
				
	    	case END_PROCESSING_EVENT_ID : {
	    	
	    		FsmActionSequence actionSequence = new FsmActionSequence();
	    	
	    		// Signal end of processing
	    		actionSequence.add(new EndProcessingAction(fsmContext, fsmActionUtility));
	    	
	    		// Transition to final state
	    		actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));
	    	
	    		return actionSequence;
	    	}
	    	
			case SIP_REQUEST_EVENT_ID : {
				
				RequestEvent sipEvent = (RequestEvent) event.getArgument();
				Request sipRequest = sipEvent.getRequest();
		    	
				if (sipRequest.getMethod().compareTo(Request.BYE) == 0) {
				
					// Sequence the BYE event in the active state
					return new OnSipByeAction(fsmContext, fsmActionUtility,
						new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
				}
				else if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) {
				
					// Sequence the re-INVITE event in the active state
					return new OnSipReinviteAction(fsmContext, fsmActionUtility, null,
						new FsmTransition(FINAL_STATE_ID));
				}
				else if (sipRequest.getMethod().compareTo(Request.ACK) == 0)
				
					// No transition; absorb the ACK
					return null;
				else {
		
					LogUtility.warn(logger, fsmContext.siprecRsSessionId,
						"SIPrec Recording Service UA in ACTIVE state received unexpected SIP " +
						sipRequest.getMethod());
				
					// Handle the unexpected request
					return new OnSipUnexpectedAction(fsmContext);
				}
			}
			case RTP_EVENT_ID :
			
				// Return the RTP Read action
				return readRtpAction;
			
			default:
				// Responses, timeouts and other events produce no action while active.
				return null;
			}
		}
		
		private ReadRtpAction readRtpAction;
	}
	
	/** Final State */
	private class FinalState extends FsmState {
		
		public FinalState() {
			super(FINAL_STATE_ID);
		}
		
		@Override
		protected FsmBasicAction getEntryAction() {
			
			if (logger.isDebugEnabled())
				LogUtility.debug(logger, fsmContext.siprecRsSessionId,
					"SIPrec Recording Session UA in FINAL state");
			// Entering FINAL from any path releases the RTP ports that the session held.
			return new ReleaseRtpPortsAction(fsmContext);
		}
	}
	
	/** Constructor
	 * @param suaContext SIP Service UA context
	 * @param callId SIPrec session call Id
	 */
	public SiprecRSServiceUAFsm(SipServiceUAContext suaContext, String callId) {
		
		fsmContext.suaContext = suaContext;
		// Extra headers come from the SIPREC_RECORDER service configuration and are added to the
		// responses sent during the INVITE exchange.
		fsmContext.sipHeaders = fsmContext.suaContext.sipHelper.getAdditionalHeaders(
			SipServiceType.SIPREC_RECORDER);
		// Generated once per session, so every response in the dialog carries the same To tag.
		fsmContext.sipToTag = Utils.getInstance().generateTag();
		fsmContext.siprecRsSessionId = callId;
		fsmContext.mediaMessageSequencerMap = new Hashtable<>();
		// Built last, after the context fields above have been set.
		fsmActionUtility = new SiprecRSServiceUAFsmActionUtility(fsmContext);
	}
	
	/** Get a new FsmState object for the provided stateId
	 * @param stateId State identifier
	 * @return FsmState object corresponding to stateId
	 */
	@Override
	protected FsmState getState(int stateId) {
		
		// A new state object is returned on each call; unknown ids yield null.
		switch (stateId) {
		
			case INVITING_STATE_ID : {
				
				return new InvitingState();
			}
			case ACTIVE_STATE_ID : {
				
				return new ActiveState();
			}
			case FINAL_STATE_ID : {
			
				return new FinalState();
			}
		}
		return null;
	}
	
	/** Indicates whether processing is complete (final state reached)
     * @return true if the FSM is in the final state
     */
    public boolean isProcessingComplete() {
    	
		// Uses the base class request lock so the read of currentState does not race with event
		// processing.
		synchronized (requestLock) {
			
			return (currentState.getId() == FINAL_STATE_ID);
		}
    }
}
