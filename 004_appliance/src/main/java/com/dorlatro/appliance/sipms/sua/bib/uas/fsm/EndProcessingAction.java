/*
 * Tears down a call from either live state: it ends the SIP dialog if one exists and closes every
 * RTP stream in the context.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.SipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmBasicAction {

	private static Logger logger =
		LoggerFactory.getLogger(EndProcessingAction.class);


	private BibSipUASFsmContext fsmContext;

	private SipServiceUAContext suaContext;


	public EndProcessingAction(BibSipUASFsmContext fsmContext) {
		super();
		this.fsmContext = fsmContext;
		suaContext = this.fsmContext.suaContext;
	}

	// ------- FsmBasicAction methods

	@Override
	public void execute() {
		/* Attempt to send a SIP BYE in the event that the call is still
		 * active and the operation is terminating due to an error condition...
		 */
		if (fsmContext.sipDialog != null) {
			try {
				// A failure to end the dialog is only logged, so the streams below are still
				// closed.
				suaContext.sipHelper.endDialog(fsmContext.sipDialog, fsmContext.sipHeaders);
			} catch (SipException e) {
				LogUtility.error(logger, fsmContext.callId,
						"Cannot end SIP dialog", e);
			}
		}

		// The vector is null when no INVITE has built streams, for example when a timeout arrives
		// before any SDP offer was processed.
		if (fsmContext.rtpAvpStreamVector != null) {
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.close();
			}
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable) {
		LogUtility.error(logger, fsmContext.callId,
				"Unexpected", throwable);

		// Returns no transition of its own; in the sequences built by the states, the move to
		// FINAL is a separate action that follows this one.
		return null;
	}
}
