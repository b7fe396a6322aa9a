/*
 * Answers an in-dialog BYE by closing the call's RTP streams, obtaining a server transaction and
 * sending 200 OK with the call's To tag and extra headers. The outcome is reported through pass or
 * fail, and ActiveState sends both to FINAL.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipByeAction extends FsmPassFailAction<RequestEvent> {

	private static Logger logger =
		LoggerFactory.getLogger(OnSipByeAction.class);


	private BibSipUASFsmContext fsmContext;

	private SipServiceUAContext suaContext;


	public OnSipByeAction(BibSipUASFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipByeAction(BibSipUASFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {

		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		suaContext = this.fsmContext.suaContext;
	}


	// ------- FsmAction methods

	@Override
	public FsmTransition execute(RequestEvent requestEvent) {
		// The streams are closed first, so media stops even if the response below cannot be sent.
		if (fsmContext.rtpAvpStreamVector != null) {
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.close();
			}
		}
		
		/* Get a server transaction for the BYE request...
		 */
		ServerTransaction sipServerTxn =
			suaContext.sipHelper.getServerTransaction(requestEvent);
		// Without a server transaction no response can be sent, so this is reported as failure.
		if (sipServerTxn == null) {
			return fail(requestEvent);
		}

		Response sipResponse = suaContext.sipHelper.sendResponse(Response.OK,
				sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
		if (sipResponse == null) {
			return fail(requestEvent);
		}

		return pass(requestEvent);
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable,
			RequestEvent requestEvent) {

		LogUtility.error(logger, fsmContext.callId,
				"Unexpected", throwable);

		// Any unexpected throwable is logged and treated as failure, which in ActiveState still
		// ends in FINAL.
		return fail(requestEvent);
	}
}
