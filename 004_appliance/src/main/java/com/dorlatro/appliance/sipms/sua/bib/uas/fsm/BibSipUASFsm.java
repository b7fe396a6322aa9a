/*
 * Per-call state machine for a SIP user agent server with three states: INVITING handles INVITE,
 * ACK and CANCEL, ACTIVE handles BYE and UPDATE, and FINAL releases RTP ports on entry. Each live
 * state's getAction maps an incoming event id to an action built around the shared
 * BibSipUASFsmContext, giving the action the transitions to take on pass and on fail.
 * End-processing, timeout and I/O-exception events in either live state run EndProcessingAction
 * and then move to FINAL. The query methods read the context and the current state under
 * requestLock, which is inherited from Fsm.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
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

import java.util.Vector;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibSipUASFsm extends Fsm {

	private static Logger logger =
		LoggerFactory.getLogger(BibSipUASFsm.class);

	/**
	 * Event: request to end the processing of the call
	 *        (ends the SIP dialog and closes the RTP streams).
	 */
	public static final int END_PROCESSING_EVENT_ID = 1025;

	/**
	 * Event: SIP request message received.
	 */
	public static final int SIP_REQUEST_EVENT_ID = 1026;

	/**
	 * Event: SIP response message received.
	 */
	public static final int SIP_RESPONSE_EVENT_ID = 1027;

	/**
	 * Event: SIP transaction termination event.
	 */
	public static final int SIP_TX_END_EVENT_ID = 1028;

	/**
	 * Event: SIP dialog termination event.
	 */
	public static final int SIP_DLG_END_EVENT_ID = 1029;

	/**
	 * Event: SIP transaction timeout event.
	 *        This event ends the processing of the FSM.
	 */
	public static final int SIP_TIMEOUT_EVENT_ID = 1030;

	/**
	 * Event: SIP I/O exception event.
	 *        This event ends the processing of the FSM.
	 */
	public static final int SIP_IOEXCEPTION_EVENT_ID = 1031;


	/**
	 * These state ids are used by getState and as FsmTransition targets, and isActive and
	 * isProcessingComplete compare the current state's id against them.
	 */
	private static final int INVITING_STATE_ID = 1;

	private static final int ACTIVE_STATE_ID = 1025;

	private static final int FINAL_STATE_ID = 2;


	// ------- Non-public states

	private class InvitingState extends FsmState {

		public InvitingState() {
			super(INVITING_STATE_ID);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (BibSipUASFsm.logger.isDebugEnabled())
				LogUtility.debug(logger, fsmContext.callId,
						"BiB SIP UAS in INVITING state");

			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			FsmAction fsmAction = null;
			// Any event id not listed here, such as a SIP response or a transaction or dialog
			// termination, leaves fsmAction null.
			switch (fsmEvent.getId()) {
			case SIP_REQUEST_EVENT_ID:
				RequestEvent requestEvent = (RequestEvent) fsmEvent.getArgument();
				Request sipRequest = requestEvent.getRequest();

				// INVITE's action is given no pass transition, only a FINAL fail transition; among
				// these requests only the ACK action names ACTIVE as its pass target.
				if (sipRequest.getMethod().compareTo(Request.INVITE) == 0) {
					fsmAction = new OnSipInviteAction(fsmContext, null,
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID));
				} else if (sipRequest.getMethod().compareTo(Request.ACK) == 0) {
					fsmAction = new OnSipInviteOkAckAction(fsmContext,
							new FsmTransition(ACTIVE_STATE_ID),
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID));
				} else if (sipRequest.getMethod().compareTo(Request.CANCEL) == 0) {
					// CANCEL leads to FINAL whether its action passes or fails.
					fsmAction = new OnSipCancelAction(fsmContext,
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID),
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID));
				} else {
					LogUtility.warn(logger, fsmContext.callId,
							"BiB SIP UAS in INVITING state received unexpected SIP "
							+ sipRequest.getMethod());
					// Other methods are logged and handed to OnSipUnexpectedAction, which is built
					// with no transitions.
					fsmAction = new OnSipUnexpectedAction(fsmContext);
				}
				break;
			case END_PROCESSING_EVENT_ID:
			case SIP_TIMEOUT_EVENT_ID:
			case SIP_IOEXCEPTION_EVENT_ID:
				// Order matters: EndProcessingAction ends the dialog and closes the streams before
				// the transition action moves to FINAL, whose entry action then releases the RTP
				// ports.
				FsmActionSequence actionSequence =
					new FsmActionSequence();
				actionSequence.add(new EndProcessingAction(fsmContext));
				actionSequence.add(new FsmTransitionAction(BibSipUASFsm.FINAL_STATE_ID));
				fsmAction = actionSequence;
				break;
			}

			return fsmAction;
		}
	}

	private class ActiveState extends FsmState {

		public ActiveState() {
			super(ACTIVE_STATE_ID);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (BibSipUASFsm.logger.isDebugEnabled())
				LogUtility.debug(logger, fsmContext.callId,
						"BiB SIP UAS in ACTIVE state");

			return null;
		}

		@Override
		protected FsmAction getAction(FsmEvent<?> fsmEvent) {
			FsmAction fsmAction = null;
			switch (fsmEvent.getId()) {
			case SIP_REQUEST_EVENT_ID:
				RequestEvent requestEvent = (RequestEvent) fsmEvent.getArgument();
				Request sipRequest = requestEvent.getRequest();
				// BYE leads to FINAL on pass or fail, so FINAL's port release always follows
				// OnSipByeAction closing the streams.
				if (sipRequest.getMethod().compareTo(Request.BYE) == 0) {
					fsmAction = new OnSipByeAction(fsmContext,
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID),
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID));
				} else if (sipRequest.getMethod().compareTo(Request.UPDATE) == 0) {
					// UPDATE's action has no pass transition and moves to FINAL only on failure.
					fsmAction = new OnSipUpdateAction(fsmContext, null,
							new FsmTransition(BibSipUASFsm.FINAL_STATE_ID));
				} else {
					LogUtility.warn(logger, fsmContext.callId,
							"BiB SIP UAS in ACTIVE state received unexpected SIP "
							+ sipRequest.getMethod());
					fsmAction = new OnSipUnexpectedAction(fsmContext);
				}
				break;
			case END_PROCESSING_EVENT_ID:
			case SIP_TIMEOUT_EVENT_ID:
			case SIP_IOEXCEPTION_EVENT_ID:
				FsmActionSequence actionSequence =
					new FsmActionSequence();
				actionSequence.add(new EndProcessingAction(fsmContext));
				actionSequence.add(new FsmTransitionAction(BibSipUASFsm.FINAL_STATE_ID));
				fsmAction = actionSequence;
				break;
			}

			return fsmAction;
		}
	}

	private class FinalState extends FsmState {

		public FinalState() {
			super(BibSipUASFsm.FINAL_STATE_ID);
		}

		@Override
		protected FsmBasicAction getEntryAction() {
			if (BibSipUASFsm.logger.isDebugEnabled())
				LogUtility.debug(logger, fsmContext.callId,
						"BiB SIP UAS in FINAL state");

			// Unlike the other states, FINAL returns an entry action, so RTP port release is part
			// of every entry into FINAL.
			return new ReleaseRtpPortsAction(fsmContext);
		}
	}


	// ------- Other non-public members

	private BibSipUASFsmContext fsmContext = new BibSipUASFsmContext(this);


	// ------- Fsm methods

	@Override
	protected FsmState getState(int stateId) {
		// A new state object is built on each lookup; the states hold no fields of their own,
		// because all call data lives in fsmContext. An unknown id yields null.
		switch(stateId) {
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


	// ------- Public Fsm constructor

	public BibSipUASFsm(SipServiceUAContext suaContext, String callId) {
		// The context must be filled before any event is processed, because each action copies
		// suaContext from it in its own constructor. The To tag is generated once here so that
		// RINGING and OK responses in this call share it.
		fsmContext.suaContext = suaContext;
		fsmContext.callId = callId;

		fsmContext.sipHeaders = fsmContext.suaContext.sipHelper.getAdditionalHeaders(
				SipServiceType.BIB_RECORDER);
		fsmContext.sipToTag = Utils.getInstance().generateTag();
	}


	// ------- Helper methods

	public Vector<RtpAvpStream> getRtpAvpStreams() {
		// Returns the Vector held by the context itself; it is null until an action fills it, such
		// as OnSipInviteAction for an INVITE carrying SDP.
		synchronized (requestLock) {
			return fsmContext.rtpAvpStreamVector;
		}
	}

	public boolean isActive() {
		synchronized (requestLock) {
			return (currentState.getId() == ACTIVE_STATE_ID);
		}
	}

	public boolean isProcessingComplete() {
		synchronized (requestLock) {
			return (currentState.getId() == FINAL_STATE_ID);
		}
	}
}
