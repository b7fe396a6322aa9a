/*
 * Handles a CANCEL received while the INVITE is still pending: it closes any RTP streams, answers
 * the CANCEL with 200 OK and then ends the dialog. Unlike the BYE handler, a missing transaction
 * or an unsent response is only logged and the action still passes. InvitingState sends both
 * outcomes to FINAL, so the result only affects logging.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipCancelAction extends FsmPassFailAction<RequestEvent> {

	private static Logger logger =
		LoggerFactory.getLogger(OnSipCancelAction.class);


	private BibSipUASFsmContext fsmContext;

	private SipServiceUAContext suaContext;


	public OnSipCancelAction(BibSipUASFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipCancelAction(BibSipUASFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {

		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		suaContext = this.fsmContext.suaContext;
	}


	// ------- FsmAction methods

	@Override
	public FsmTransition execute(RequestEvent requestEvent) {
		// Streams exist only if the INVITE carried an SDP offer, which is why the vector is
		// checked for null.
		if (fsmContext.rtpAvpStreamVector != null) {
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.close();
			}
		}
		
		/* Get a server transaction for the CANCEL request...
		 */
		ServerTransaction serverTxn =
			suaContext.sipHelper.getServerTransaction(requestEvent);
		// A missing transaction skips the response but not the dialog teardown below.
		if (serverTxn == null) {
			LogUtility.error(logger, fsmContext.callId,
					"No SIP server Txn for CANCEL request");
		} else {
			Response sipResponse = suaContext.sipHelper.sendResponse(Response.OK, serverTxn,
					fsmContext.sipToTag, fsmContext.sipHeaders);

			if (sipResponse == null) {
				LogUtility.error(logger, fsmContext.callId,
						"Cannot send OK (200) for CANCEL request");
			}
		}

		try {
			// This runs whether or not the 200 OK was sent; a SipException here is logged and the
			// action still passes.
			suaContext.sipHelper.endDialog(fsmContext.sipDialog,
					fsmContext.sipHeaders);
		} catch (SipException e) {
			LogUtility.error(logger, fsmContext.callId,
					"Cannot end SIP dialog", e);
		}

		return pass(requestEvent);
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable,
			RequestEvent requestEvent) {

		LogUtility.error(logger, fsmContext.callId,
				"Unexpected", throwable);

		return fail(requestEvent);
	}
}
