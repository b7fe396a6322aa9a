/*
 * Drives one ISSI recording call through three states. INVITING handles the INVITE, ACK and CANCEL
 * of call setup, ACTIVE handles RTP reads, BYE and re-INVITE, and FINAL releases the RTP ports on
 * entry. Each state maps an incoming event id to an action, an action sequence, a transition or
 * null. All actions share one IssiRecordingServiceUAFsmContext built in the constructor; the
 * constructor fills in the call id, headers and To tag, and leaves the dialog, SDP, RTP pipe and
 * session manager fields unset. An end-processing event in either live state runs the full
 * teardown before entering FINAL.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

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

public class IssiRecordingServiceUAFsm extends Fsm
{
	private static Logger logger = LoggerFactory.getLogger(IssiRecordingServiceUAFsm.class);
	
	public static final int END_PROCESSING_EVENT_ID = 0x0401 ;
	/**
	 * Event ids run consecutively from END_PROCESSING_EVENT_ID, from 0x0401 for end processing up
	 * to 0x0401 + 7 = 0x0408 for RTP; the UA wrapper tags each callback with one of them.
	 */
	public static final int SIP_REQUEST_EVENT_ID = END_PROCESSING_EVENT_ID + 1 ;
	public static final int SIP_RESPONSE_EVENT_ID = END_PROCESSING_EVENT_ID + 2 ;
	public static final int SIP_TX_END_EVENT_ID = END_PROCESSING_EVENT_ID + 3 ;
	public static final int SIP_DLG_END_EVENT_ID = END_PROCESSING_EVENT_ID + 4 ;
	public static final int SIP_TIMEOUT_EVENT_ID = END_PROCESSING_EVENT_ID + 5 ;
	public static final int SIP_IOEXCEPTION_EVENT_ID = END_PROCESSING_EVENT_ID + 6 ;
	public static final int RTP_EVENT_ID = END_PROCESSING_EVENT_ID + 7 ;

	// States...
	private static final int INVITING_STATE_ID = 1;
	/**
	 * Shares the value 0x0401 with END_PROCESSING_EVENT_ID, while INVITING and FINAL use 1 and 2.
	 */
	private static final int ACTIVE_STATE_ID = END_PROCESSING_EVENT_ID;
	private static final int FINAL_STATE_ID = 2;
	
	private IssiRecordingServiceUAFsmContext fsmContext;
	
	private class InvitingState extends FsmState
	{
		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getEntryAction()
		 */
		@Override
		protected FsmBasicAction getEntryAction()
		{
			if ( logger.isDebugEnabled())
				LogUtility.debug(logger, IssiRecordingServiceUAFsm.this.fsmContext.sipCallId, "ISSI Recording Service UA in INVITING state");
			
			return null;
		}
		
		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getAction(com.dorlatro.fsm.FsmEvent)
		 */
		@Override
		protected FsmAction getAction(FsmEvent<?> e)
		{
			switch(e.getId())
			{
			case END_PROCESSING_EVENT_ID:
				// Teardown is added before the transition, so the dialog, pipe and session are
				// ended before FINAL's entry action releases the RTP ports.
				FsmActionSequence actionSequence = new FsmActionSequence();
				actionSequence.add(new EndProcessingAction(IssiRecordingServiceUAFsm.this.fsmContext));
				actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));				
				return actionSequence;
				
			case SIP_REQUEST_EVENT_ID:
				RequestEvent sipEvent = (RequestEvent) e.getArgument();
				Request sipRequest = sipEvent.getRequest();
				// INVITE goes to OnSipInviteAction with no pass transition and FINAL on failure.
				// ACK transitions to END_PROCESSING_EVENT_ID, whose value equals ACTIVE_STATE_ID,
				// so the call enters the active state without teardown. CANCEL answers, tears down
				// and goes to FINAL on either outcome. Any other method gets
				// OnSipUnexpectedAction.
				if ( sipRequest.getMethod().compareTo(Request.INVITE) == 0 )
					return new OnSipInviteAction(IssiRecordingServiceUAFsm.this.fsmContext, null, new FsmTransition(FINAL_STATE_ID));
				else if ( sipRequest.getMethod().compareTo(Request.ACK) == 0 )
					return new FsmTransitionAction(END_PROCESSING_EVENT_ID);
				else if ( sipRequest.getMethod().compareTo(Request.CANCEL) == 0 )
					return new OnSipCancelAction(IssiRecordingServiceUAFsm.this.fsmContext,
							new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
				else
				{
					// Unexpected request in this state...
					LogUtility.warn(logger, IssiRecordingServiceUAFsm.this.fsmContext.sipCallId, 
							"Acom Recording Service UA in INVITING state received unexpected SIP " + sipRequest.getMethod());					
					return new OnSipUnexpectedAction(IssiRecordingServiceUAFsm.this.fsmContext);
				}
				
			default:
				return null;
			}
		}

		public InvitingState()
		{
			super(INVITING_STATE_ID);
		}
	}
	
	private class ActiveState extends FsmState
	{
		/**
		 * Created once per ActiveState object and returned for every RTP event handled by that
		 * object.
		 */
		private ReadRtpAction readRtpAction;
		
		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getEntryAction()
		 */
		@Override
		protected FsmBasicAction getEntryAction()
		{
			if ( logger.isDebugEnabled())
				LogUtility.debug(logger, IssiRecordingServiceUAFsm.this.fsmContext.sipCallId, "ISSI Recording Service UA in ACTIVE state");
			
			return null;
		}
		
		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getAction(com.dorlatro.fsm.FsmEvent)
		 */
		@Override
		protected FsmAction getAction(FsmEvent<?> e)
		{
			switch(e.getId())
			{
			case END_PROCESSING_EVENT_ID:
				FsmActionSequence actionSequence = new FsmActionSequence();
				actionSequence.add(new EndProcessingAction(IssiRecordingServiceUAFsm.this.fsmContext));
				actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));				
				return actionSequence;

			case RTP_EVENT_ID:
				return this.readRtpAction;
				
			case SIP_REQUEST_EVENT_ID:
				RequestEvent sipEvent = (RequestEvent) e.getArgument();
				Request sipRequest = sipEvent.getRequest();
				// BYE tears down and goes to FINAL on either outcome, and a re-INVITE has no pass
				// transition and goes to FINAL on failure. ACK returns no action, and any other
				// method gets OnSipUnexpectedAction.
				if ( sipRequest.getMethod().compareTo(Request.BYE) == 0 )
					return new OnSipByeAction(IssiRecordingServiceUAFsm.this.fsmContext, new FsmTransition(FINAL_STATE_ID), new FsmTransition(FINAL_STATE_ID));
				else if ( sipRequest.getMethod().compareTo(Request.INVITE) == 0 )
					return new OnSipReinviteAction(IssiRecordingServiceUAFsm.this.fsmContext, null, new FsmTransition(FINAL_STATE_ID));
				else if ( sipRequest.getMethod().compareTo(Request.ACK) == 0 )
					return null;
				else
				{
					// Unexpected request in this state...
					LogUtility.warn(logger, IssiRecordingServiceUAFsm.this.fsmContext.sipCallId, 
							"ISSI Recording Service UA in ACTIVE state received unexpected SIP " + sipRequest.getMethod());					
					return new OnSipUnexpectedAction(IssiRecordingServiceUAFsm.this.fsmContext);
				}
				
			default:
				return null;
			}
		}

		public ActiveState()
		{
			super(ACTIVE_STATE_ID);
			
			this.readRtpAction = new ReadRtpAction(IssiRecordingServiceUAFsm.this.fsmContext);
		}
	}

	private class FinalState extends FsmState
	{
		/* (non-Javadoc)
		 * @see com.dorlatro.fsm.FsmState#getEntryAction()
		 */
		@Override
		protected FsmBasicAction getEntryAction()
		{
			if ( logger.isDebugEnabled())
				LogUtility.debug(logger, IssiRecordingServiceUAFsm.this.fsmContext.sipCallId, "ISSI Recording Service UA in FINAL state");
			
			// Because this runs on entry, the RTP ports are released whether FINAL is reached by
			// the teardown sequence, by BYE or CANCEL, or by a failed action.
			return new ReleaseRtpPortsAction(IssiRecordingServiceUAFsm.this.fsmContext);
		}

		public FinalState()
		{
			super(FINAL_STATE_ID);
		}
	}
	
	/**
	 * Builds a fresh state object on each call; an id other than 1, 0x0401 or 2 yields null.
	 */
	protected FsmState getState(int stateId)
	{
		switch(stateId)
		{
		case INVITING_STATE_ID:
			return new InvitingState();
			
		case ACTIVE_STATE_ID:
			return new ActiveState();
			
		case FINAL_STATE_ID:
			return new FinalState();
			
		default:
			return null;
		}
	}
	
	public IssiRecordingServiceUAFsm(SipServiceUAContext suaContext,String callId)
	{
		this.fsmContext = new IssiRecordingServiceUAFsmContext(this);
		
		this.fsmContext.suaContext = suaContext;
		this.fsmContext.sipCallId = callId;
		// Extra headers for the ISSI recorder service type, reused on 200 OK responses and when
		// ending the dialog.
		this.fsmContext.sipHeaders = this.fsmContext.suaContext.sipHelper.getAdditionalHeaders(SipServiceType.ISSI_RECORDER);
		// One To tag generated by JAIN-SIP for this call, so the 200 OK sent for a BYE and the one
		// sent for a CANCEL carry the same tag.
		this.fsmContext.sipToTag = Utils.getInstance().generateTag();
	}

	public boolean isProcessingComplete()
	{
		// Reads currentState under the inherited requestLock, so the answer is not taken while
		// another thread holds that lock.
		synchronized(requestLock)
		{
			return this.currentState.getId() == FINAL_STATE_ID;
		}
	}
}
