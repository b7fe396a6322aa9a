/*
 * Drives an Acom recording dialog through three states: INVITING, ACTIVE and FINAL. Incoming
 * events are mapped, per state, to action objects defined in this package; pass/fail
 * FsmTransitions or trailing FsmTransitionActions pick the next state. An INVITE failure, CANCEL,
 * BYE or an end request all lead to FINAL, where the entry action releases the RTP ports. All
 * actions share one AcomRecordingServiceUAFsmContext that holds the dialog, SDP, RTP pipe, session
 * manager and INFO sequence counter. getState builds a fresh state object for each requested ID.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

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

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class implements the Acom recording service's SIP protocol state machine */
public class AcomRecordingServiceUAFsm extends Fsm {

	/** Logger */
	private static Logger							logger					= LoggerFactory.getLogger(AcomRecordingServiceUAFsm.class);
	
	/** End processing event ID */
	public static final int							END_PROCESSING_EVENT_ID			= 0x0401;
	
	/** SIP request event ID */
	public static final int							SIP_REQUEST_EVENT_ID			= 0x0402;
	
	/** SIP response event ID */
	public static final int							SIP_RESPONSE_EVENT_ID			= 0x0403;
	
	/** SIP transaction end event ID */
	public static final int							SIP_TX_END_EVENT_ID				= 0x0404;
	
	/** SIP dialog end event ID */
	public static final int							SIP_DLG_END_EVENT_ID			= 0x0405;
	
	/** SIP timeout event ID */
	public static final int							SIP_TIMEOUT_EVENT_ID			= 0x0406;
	
	/** SIP IO exception event ID */
	public static final int							SIP_IOEXCEPTION_EVENT_ID		= 0x0407;
	
	/** RTP event ID */
	public static final int							RTP_EVENT_ID					= 0x0408;
	
	/** INVITING state ID */
	private static final int						INVITING_STATE_ID		= 0x0001;
	
	/** ACTIVE state ID */
	private static final int						ACTIVE_STATE_ID			= 0x0401;
	
	/** FINAL state ID */
	private static final int						FINAL_STATE_ID			= 0x0002;
	
	/** FSM context */
	private AcomRecordingServiceUAFsmContext		fsmContext				= new AcomRecordingServiceUAFsmContext(this);
	
	/** Defines the INVITING state */
	private class InvitingState extends FsmState {

		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getEntryAction()
		 */
		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sipCallId, "Acom Recording Service UA in INVITING state");
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getAction(com.dorlatro.fsm.FsmEvent)
		 */
		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			// Any event ID not matched below gets a null action, so that event produces no action
			// in this state.
			switch (event.getId()) {
				case END_PROCESSING_EVENT_ID:
					// The cleanup runs first and the FsmTransitionAction runs after it, so the
					// move to FINAL happens once the dialog, RTP pipe and session are closed.
					FsmActionSequence endSequence		= new FsmActionSequence();
					endSequence.add(new EndProcessingAction(fsmContext));
					endSequence.add(new FsmTransitionAction(FINAL_STATE_ID));
					return endSequence;
					
				case SIP_REQUEST_EVENT_ID:
					RequestEvent		requestEvent			= (RequestEvent)event.getArgument();
					Request				request					= requestEvent.getRequest();
					// Methods are compared as exact strings; for example "INVITE" matches, while
					// any other method falls through to the later branches.
					if (request.getMethod().compareTo(Request.INVITE) == 0) {
						// A null pass transition leaves the FSM in INVITING after a good INVITE,
						// so it can wait for the ACK; a failure goes to FINAL.
						return new OnSipInviteAction(fsmContext, null, new FsmTransition(FINAL_STATE_ID));
					}
					else if (request.getMethod().compareTo(Request.ACK) == 0) {
						// The ACK completing the INVITE/200 exchange moves the FSM to ACTIVE on
						// success, or to FINAL if the action fails.
						return new OnSipInviteOkAckAction(fsmContext, new FsmTransition(ACTIVE_STATE_ID), new FsmTransition(FINAL_STATE_ID));
					}
					else if (request.getMethod().compareTo(Request.CANCEL) == 0) {
						// Both outcomes lead to FINAL, so a CANCEL always ends the session.
						return new OnSipCancelAction(fsmContext, new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
					}
					else {
						LogUtility.warn(logger, fsmContext.sipCallId, "Acom Recording Service UA in INVITING state received unexpected SIP " + request.getMethod());
						// Unexpected methods are logged here, and a separate action handles them
						// without changing state.
						return new OnSipUnexpectedAction(fsmContext);
					}
					
				default:
					return null;
				
			}
		}

		/** Constructor */
		public InvitingState() {
			super(INVITING_STATE_ID);
		}
		
	}
	
	/** Defines the ACTIVE state */
	private class ActiveState extends FsmState {

		/** Read RTP action */
		private ReadRtpAction		readRtpAction;

		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getEntryAction()
		 */
		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sipCallId, "Acom Recording Service UA in ACTIVE state");
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getAction(com.dorlatro.fsm.FsmEvent)
		 */
		@Override
		protected FsmAction getAction(FsmEvent<?> event) {
			/* determine action based on event type */
			switch (event.getId()) {
				case END_PROCESSING_EVENT_ID:
					FsmActionSequence endSequence		= new FsmActionSequence();
					endSequence.add(new EndProcessingAction(fsmContext));
					endSequence.add(new FsmTransitionAction(FINAL_STATE_ID));
					return endSequence;
					
				case SIP_REQUEST_EVENT_ID:
					RequestEvent		requestEvent			= (RequestEvent)event.getArgument();
					Request				request					= requestEvent.getRequest();
					// Pass and fail both go to FINAL, so a BYE ends the session even if sending
					// the 200 OK or the cleanup throws.
					if (request.getMethod().compareTo(Request.BYE) == 0) {
						return new OnSipByeAction(fsmContext, new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
					}
					else if (request.getMethod().compareTo(Request.INFO) == 0) {
						// INFO carries in-call metadata; its action returns no transition, so the
						// FSM stays in ACTIVE.
						return new OnSipInfoAction(fsmContext);
					}
					else {
						LogUtility.warn(logger, fsmContext.sipCallId, "Acom Recording Service UA in ACTIVE state received unexpected SIP " + request.getMethod());
						return new OnSipUnexpectedAction(fsmContext);
					}
					
				case RTP_EVENT_ID:
					// The same ReadRtpAction instance is reused for every RTP event while this
					// state object lives.
					return readRtpAction;
					
				default:
					return null;

			}
		}

		/** Constructor */
		public ActiveState() {
			super(ACTIVE_STATE_ID);
			// Built after super() so the inherited state ID is set; fsmContext comes from the
			// outer FSM instance.
			readRtpAction		= new ReadRtpAction(fsmContext);
		}
		
	}
	
	/** Defines the FINAL state */
	private class FinalState extends FsmState {

		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getEntryAction()
		 */
		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sipCallId, "Acom Recording Service UA in FINAL state");
			}
			// Only this state has an entry action; its only event handling is the inherited
			// default, since it does not override getAction.
			return new ReleaseRtpPortsAction(fsmContext);
		}

		/** Constructor */
		public FinalState() {
			super(FINAL_STATE_ID);
		}
		
	}
	
	@Override
	protected FsmState getState(int stateId) {
		// Each call returns a new instance, so per-state fields such as the ACTIVE state's
		// ReadRtpAction are not shared across entries.
		switch (stateId) {
			case INVITING_STATE_ID:
				return new InvitingState();
				
			case ACTIVE_STATE_ID:
				return new ActiveState();
				
			case FINAL_STATE_ID:
				return new FinalState();
				
			default:
				// An unknown state ID yields null.
				return null;
				
		}
	}
	
	/** Checks if the FSM is in the final state, i.e., processing is complete
	 * 
	 * @return true if the FSM is in the final state, false otherwise
	 */
	public boolean isProcessingComplete() {
		// currentState is read while holding the inherited requestLock.
		synchronized (requestLock) {
			return currentState.getId() == FINAL_STATE_ID;
		}
	}

	/** Constructor
	 * 
	 * @param suaContext	SUA context
	 * @param callId		SIP dialog Call-ID
	 * */
	public AcomRecordingServiceUAFsm(SipServiceUAContext suaContext, String callId) {
		// fsmContext is set up by its field initializer before this body runs, so its fields can
		// be filled here.
		fsmContext.suaContext		= suaContext;
		fsmContext.sipCallId		= callId;
		// The Acom-specific extra headers are fetched once and added to every response and dialog
		// end this FSM sends.
		fsmContext.sipHeaders		= suaContext.sipHelper.getAdditionalHeaders(SipServiceType.ACOM_RECORDER);
		// One To tag is generated for the whole dialog so each response the actions send carries
		// the same tag.
		fsmContext.sipToTag			= Utils.getInstance().generateTag();
		// Starting at 0 lets the first INFO with CSeq 1 or higher pass the sequence check in
		// OnSipInfoAction.
		fsmContext.lastSipInfoSeqNo	= 0;
	}
	
}
