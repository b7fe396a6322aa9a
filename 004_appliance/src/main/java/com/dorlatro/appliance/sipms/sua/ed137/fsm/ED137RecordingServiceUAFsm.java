/*
 * Drives one server-side SIP call of an ED137 recording user agent through three states: INVITING,
 * ACTIVE and FINAL. Each state maps an incoming event to an action object, choosing by SIP method
 * for request events. END_PROCESSING ends the dialog and then moves to FINAL. All actions share
 * one context that the constructor fills, and callers poll isProcessingComplete to learn when
 * FINAL is reached.
 */
package com.dorlatro.appliance.sipms.sua.ed137.fsm;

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

import java.net.InetSocketAddress;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ED137RecordingServiceUAFsm extends Fsm {
	private static Logger logger = LoggerFactory.getLogger(ED137RecordingServiceUAFsm.class);
	
	// Events
	public static final int END_PROCESSING_EVENT_ID = 1025;
    public static final int SIP_REQUEST_EVENT_ID = 1026;
    public static final int SIP_RESPONSE_EVENT_ID = 1027;
    public static final int SIP_TX_END_EVENT_ID = 1028;
    public static final int SIP_DLG_END_EVENT_ID = 1029;
    public static final int SIP_TIMEOUT_EVENT_ID = 1030;
    public static final int SIP_IOEXCEPTION_EVENT_ID = 1031;

	// States
	private static final int INVITING_STATE_ID = 1;
	private static final int ACTIVE_STATE_ID = 1025;
	private static final int FINAL_STATE_ID = 2;
	
	/**
	 * Per-call data shared with every action created below; the constructor fills it and
	 * OnSipInviteAction later adds the dialog.
	 */
	private ED137RecordingServiceUAFsmContext fsmContext;

	private class InvitingState extends FsmState {
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId, "ED137 Recording Service UA in INVITING state");
			}
        	return null;
		}
        
		protected FsmAction getAction(FsmEvent<?> e) {
            
        	switch(e.getId()) {
        	
        		// The sequence first ends the SIP dialog, if one was recorded, and only then moves
        		// to FINAL.
        		case END_PROCESSING_EVENT_ID:
                {
                    FsmActionSequence actionSequence = new FsmActionSequence();

                    actionSequence.add(new EndProcessingAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    return actionSequence;
                }
        		
        		case SIP_REQUEST_EVENT_ID:
        		{
        	    	
                    // SIP_REQUEST events carry a RequestEvent, so the unchecked cast relies on
                    // that pairing; a compareTo result of zero means an exact, case-sensitive
                    // method match.
                    @SuppressWarnings("unchecked")
        	        RequestEvent sipEvent = ((FsmEvent<RequestEvent>) e).getArgument();
        	        Request sipRequest = sipEvent.getRequest();
        	        
        	        if (0 == sipRequest.getMethod().compareTo(Request.INVITE)) {
        	        	// Null is the success transition and FINAL the failure one; after a
        	        	// successful INVITE the call changes state only when the ACK below moves
        	        	// it to ACTIVE.
        	        	return new OnSipInviteAction(fsmContext, null, new FsmTransition(FINAL_STATE_ID));
        	        } else if (0 == sipRequest.getMethod().compareTo(Request.ACK)) {
        	        	return new FsmTransitionAction(ACTIVE_STATE_ID);
        	        } else if (0 == sipRequest.getMethod().compareTo(Request.CANCEL)) {
        	        	// CANCEL ends the call whether its handling passes or fails.
        	        	return new OnSipCancelAction(fsmContext, new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
        	        } else {
        	        	LogUtility.warn(logger, fsmContext.sessionId, "ED137 Recording Service UA in INVITING state received unexpected SIP " + sipRequest.getMethod());
        	        	// Any other method, such as a BYE before the ACK, is answered with 405 and
        	        	// yields no transition.
        	        	return new OnSipUnexpectedAction(fsmContext);
        	        }
        		}
        	}
        	// Any other event id, including the response, transaction-end, dialog-end, timeout and
        	// IO exception ids above, gets no action in this state.
        	return null;
		}

		public InvitingState() {
			super(INVITING_STATE_ID);
		}
	}

	private class ActiveState extends FsmState {
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId, "ED137 Recording Service UA in ACTIVE state");
			}
			return null;
		}
        
		protected FsmAction getAction(FsmEvent<?> e) {
            
        	switch(e.getId()) {

        		case END_PROCESSING_EVENT_ID:
                {
                    FsmActionSequence actionSequence = new FsmActionSequence();

                    actionSequence.add(new EndProcessingAction(fsmContext));
                    actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));

                    return actionSequence;
                }
        		
        		case SIP_REQUEST_EVENT_ID:
        		{
        	    	
                    @SuppressWarnings("unchecked")
        	        RequestEvent sipEvent = ((FsmEvent<RequestEvent>) e).getArgument();
        	        Request sipRequest = sipEvent.getRequest();
        	        
        	        // BYE ends the call either way; any other request here, such as a repeated
        	        // INVITE or ACK, is answered with 405.
        	        if (0 == sipRequest.getMethod().compareTo(Request.BYE)) {
        	        	return new OnSipByeAction(fsmContext, new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
        	        } else {
        	        	LogUtility.warn(logger, fsmContext.sessionId, "ED137 Recording Service UA in ACTIVE state received unexpected SIP " + sipRequest.getMethod());
        	        	return new OnSipUnexpectedAction(fsmContext);
        	        }
        		}
        	}
        	return null;
		}

        public ActiveState() {
			super(ACTIVE_STATE_ID);
		}
	}

	/**
	 * FINAL overrides no getAction, so it reacts to events only as the base FsmState does.
	 */
	private class FinalState extends FsmState {
		protected FsmBasicAction getEntryAction() {
    		if (logger.isDebugEnabled()) {
    			LogUtility.debug(logger, fsmContext.sessionId, "ED137 Recording Service UA in FINAL state");
    		}
    		return null;
		}
		
		public FinalState() {
			super(FINAL_STATE_ID);
		}
	}
	
	/**
	 * Builds a new state instance on every call; an unknown id yields null.
	 */
	protected FsmState getState(int stateId) {
        switch(stateId) {
            case INVITING_STATE_ID:
                return new InvitingState();
            case ACTIVE_STATE_ID:
				return new ActiveState();
			case FINAL_STATE_ID:
				return new FinalState();
		}

		return null;
	}

	/**
	 * callId becomes the sessionId that keys every log line. The To tag is generated once and
	 * reused in the 180, 200 and 405 responses the actions send, so they all carry the same local
	 * tag.
	 */
	public ED137RecordingServiceUAFsm(SipServiceUAContext suaContext, 
			String callId,
			InetSocketAddress rtspSocketAddress) {
		fsmContext = new ED137RecordingServiceUAFsmContext(this);
		fsmContext.suaContext = suaContext;
		fsmContext.rtspSocketAddress = rtspSocketAddress;
		fsmContext.sipHeaders = suaContext.sipHelper.getAdditionalHeaders(SipServiceType.ED137_RECORDER);
		fsmContext.sipToTag = gov.nist.javax.sip.Utils.getInstance().generateTag();
		fsmContext.sessionId = callId;
	}

    /**
     * True once the current state is FINAL; currentState is read while holding the inherited
     * requestLock.
     */
    public boolean isProcessingComplete() {
    	synchronized (requestLock) {
    		return (currentState.getId() == FINAL_STATE_ID);
		}
    }
}
