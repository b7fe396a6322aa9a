/*
 * Runs one recording session's SIP dialog as a three-state machine: INVITING, ACTIVE and FINAL.
 * Each state turns an event into an action object, passing it the shared context and the target
 * transitions it may use. In INVITING, INVITE, ACK and CANCEL are handled, and only the ACK branch
 * is given ACTIVE. ACTIVE serves BYE, INFO, re-INVITE and RTP events, and entering FINAL releases
 * RTP ports. The constructor fills the context before any event is handled.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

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

/**
 * This class represents an SIP recording service user agent (UAS)
 */
public class SipRecordingServiceUAFsm extends Fsm {
	private static Logger logger = LoggerFactory.getLogger(SipRecordingServiceUAFsm.class);
	
	// common FSM event IDs
	public static final int END_PROCESSING_EVENT_ID = 0x0401;
	public static final int SIP_REQUEST_EVENT_ID = 0x0402;
	public static final int SIP_RESPONSE_EVENT_ID = 0x0403;
	public static final int SIP_TX_END_EVENT_ID = 0x0404;
	public static final int SIP_DLG_END_EVENT_ID = 0x0405;
	public static final int SIP_TIMEOUT_EVENT_ID = 0x0406;
	public static final int SIP_IOEXCEPTION_EVENT_ID = 0x0407;
	public static final int RTP_EVENT_ID = 0x0408;
	
	// FSM states
	private static final int INVITING_STATE_ID = 0x0001;
	private static final int ACTIVE_STATE_ID = 0x0401;
	private static final int FINAL_STATE_ID = 0x0002;
	
	/**
	 * A field initialiser runs before the constructor body, so the context exists and points back
	 * to this FSM before the constructor fills it.
	 */
	private SipRecordingServiceUAFsmContext fsmContext =
		new SipRecordingServiceUAFsmContext( this );
	
	private class InvitingState extends FsmState {
		public InvitingState()
		{
			super(INVITING_STATE_ID);
		}
		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId,
						"SIP Recording Service UA in INVITING state");
			}
			return null;
		}
		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId())
			{
			case SIP_REQUEST_EVENT_ID:
				RequestEvent sipEvent = (RequestEvent) e.getArgument();
				// get SIP message
				Request sipRequest = sipEvent.getRequest();
				// INVITE gets no first transition and FINAL as its second, so this branch offers
				// no path to ACTIVE.
				if (sipRequest.getMethod().compareTo("INVITE") == 0)
				{
					return new OnSipInviteAction(
							fsmContext,
							null,
							new FsmTransition(FINAL_STATE_ID));
				}
				if (sipRequest.getMethod().compareTo("ACK") == 0)
				{
					return new OnSipInviteOkAckAction(
							fsmContext,
							new FsmTransition(ACTIVE_STATE_ID),
							new FsmTransition(FINAL_STATE_ID));
				}
				if (sipRequest.getMethod().compareTo("CANCEL") == 0)
				{
					// CANCEL leads to FINAL through both transitions.
					return new OnSipCancelAction(
							fsmContext,
							new FsmTransition(FINAL_STATE_ID),
							new FsmTransition(FINAL_STATE_ID));
				}
				// Any other method is logged and answered with 200 or 405 by
				// OnSipUnexpectedAction, which keeps the current state.
				LogUtility.warn(logger, fsmContext.sessionId,
						"SIP Recording Service UA in INVITING state "
						+ "received unexpected SIP " + sipRequest.getMethod());
				return new OnSipUnexpectedAction(fsmContext);
			case END_PROCESSING_EVENT_ID:
				// The end-processing action runs first, then the move to FINAL, whose entry action
				// releases the RTP ports.
				FsmActionSequence actionSequence = new FsmActionSequence();
				actionSequence.add(new EndProcessingAction(fsmContext));
				actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));
				return actionSequence;
			default:
				break;
			}

			// RTP events and other ids get no action here, so media is read only in ACTIVE.
			return null;
		}
	}
	private class ActiveState extends FsmState {
		private ReadRtpAction readRtpAction;
		public ActiveState()
		{
			super(ACTIVE_STATE_ID);
			// One ReadRtpAction is kept per ActiveState and reused for every RTP event; it holds
			// only the context.
			this.readRtpAction = new ReadRtpAction(fsmContext);
		}
		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId,
						"SIP Recording Service UA in ACTIVE state");
			}
			return null;
		}
		@Override
		protected FsmAction getAction(FsmEvent<?> e) {
			switch (e.getId())
			{
			case SIP_REQUEST_EVENT_ID:
				RequestEvent sipEvent = (RequestEvent) e.getArgument();
				// get SIP message
				Request sipRequest = sipEvent.getRequest();
				if (sipRequest.getMethod().compareTo("BYE") == 0)
				{
					return new OnSipByeAction(
							fsmContext,
							new FsmTransition(FINAL_STATE_ID),
							new FsmTransition(FINAL_STATE_ID));
				}
				if (sipRequest.getMethod().compareTo("INFO") == 0)
				{
					return new OnSipInfoAction(fsmContext);
				}
				// A re-INVITE gets its own action, but with the same transitions as the first
				// INVITE: none first and FINAL second.
				if (sipRequest.getMethod().compareTo("INVITE") == 0)
				{
					return new OnSipReinviteAction(
							fsmContext,
							null,
							new FsmTransition(FINAL_STATE_ID));
				}
				// A repeated ACK in ACTIVE gets no action and no reply.
				if (sipRequest.getMethod().compareTo("ACK") == 0)
				{
					// ignore this
					return null;
				}
				LogUtility.warn(logger, fsmContext.sessionId,
						"SIP Recording Service UA in ACTIVE state "
						+ "received unexpected SIP " + sipRequest.getMethod());
				return new OnSipUnexpectedAction(fsmContext);
			case END_PROCESSING_EVENT_ID:
				FsmActionSequence actionSequence = new FsmActionSequence();
				actionSequence.add(new EndProcessingAction(fsmContext));
				actionSequence.add(new FsmTransitionAction(FINAL_STATE_ID));
				return actionSequence;
			case RTP_EVENT_ID:
				return this.readRtpAction;
			default:
				break;
			}

			return null;
		}
	}
	
	private class FinalState extends FsmState {
		public FinalState()
		{
			super(FINAL_STATE_ID);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.sessionId,
						"SIP Recording Service UA in FINAL state");
			}
			// make sure all RTP ports are released.
			return new ReleaseRtpPortsAction(fsmContext);
		}
	}
	
	@Override
	protected FsmState getState(int stateId) {
		switch( stateId)
		{
		case INVITING_STATE_ID:
			return new InvitingState();
		case FINAL_STATE_ID:
			return new FinalState();
		case ACTIVE_STATE_ID:
			return new ActiveState();
		}
		// Unknown state ids yield null.
		return null;
	}

	public SipRecordingServiceUAFsm(
			SipServiceUAContext suaContext, String callId)
	{
		this.fsmContext.suaContext = suaContext;
		this.fsmContext.sipHeaders =
			suaContext.sipHelper.getAdditionalHeaders(
					SipServiceType.SIP_RECORDER);
		// create a To tag for this SIP dialog
		this.fsmContext.sipToTag = Utils.getInstance().generateTag();
		// initialize last SIP INFO sequence number
		this.fsmContext.lastSipInfoSeqNo = 0L;
		// The Call-ID becomes the session id. It tags every log line and routes media messages to
		// the session topic.
		this.fsmContext.sessionId = callId;
		
	}
	/**
	 * determine if the SIP recording processing is complete
	 * @return boolean
	 */

	public boolean isProcessingComplete()
	{
		boolean res;

		// currentState is read while holding the inherited requestLock. The result is true only
		// once FINAL has been entered.
		synchronized (requestLock) {
			res = (this.currentState.getId() == FINAL_STATE_ID);
		}
		return res;
	}

}
