/*
 * Decides the registration state machine's next transition from the SIP response to a REGISTER,
 * based on its status code. A 401 or 407 challenge is passed to the SIP helper to retry with
 * credentials. A 423 re-sends the stored REGISTER with the server's minimum interval. Any other
 * non-200 fails. A 200 passes once a positive expiry, in milliseconds, has been stored. The shared
 * context's cSeq counter is advanced each time a request goes out, so later refresh and remove
 * actions stamp the next unused number.
 */
package com.dorlatro.appliance.sipms.rua.ais.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MinExpiresHeader;
import javax.sip.header.ReasonHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipRegisterResponseAction 
extends FsmPassFailAction<ResponseEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipRegisterResponseAction.class);

	/**
	 * Per-registration state shared with the other actions; this action reads and updates cSeq,
	 * registerRequest and expiresMs in it.
	 */
	private AisUserRegistationUAFsmContext fsmContext;
	private SipRegistrationUAContext ruaContext;

	public OnSipRegisterResponseAction(AisUserRegistationUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipRegisterResponseAction(AisUserRegistationUAFsmContext	fsmContext, 
			FsmTransition passTransition, 
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		// Cached once here; the SIP helper used for sending and challenge handling comes from this
		// context.
		this.ruaContext = this.fsmContext.ruaContext;
	}

	@Override
	public FsmTransition execute(ResponseEvent event) {
		ClientTransaction	sipClientTxn;
		SipSessionSipHelper sipHelper = ruaContext.sipHelper;
		HeaderFactory sipHeaderFactory = sipHelper.getSipHeaderFactory();
		Response sipResponse = event.getResponse();

		// Authentication challenge: answer it with credentials
		if (sipResponse.getStatusCode() == 401 || sipResponse.getStatusCode() == 407) {
			// A null return means no retry transaction was created; cSeq is advanced only when one
			// was, so the counter moves past the number the retry used.
			sipClientTxn = ruaContext.sipHelper.handleChallenge(event);

			if (sipClientTxn != null) {
				fsmContext.cSeq += 1;
			}

			return (sipClientTxn != null) ? pass(event) : fail(event);
		}
		else if (sipResponse.getStatusCode() == 423) {
			// 423 is SIP's "Interval Too Brief"; without Min-Expires there is no value to retry
			// with, so the action fails.
			MinExpiresHeader minExpiresHeader = (MinExpiresHeader) sipResponse.getHeader(MinExpiresHeader.NAME);

			if (minExpiresHeader == null) {
				return fail(event);
			}

			// The stored template is edited in place, so later refreshes keep the raised interval.
			ExpiresHeader expiresHeader = (ExpiresHeader) fsmContext.registerRequest.getHeader(ExpiresHeader.NAME);

			try {
				if (expiresHeader == null) {
					expiresHeader = sipHeaderFactory.createExpiresHeader(minExpiresHeader.getExpires());

					fsmContext.registerRequest.setHeader(expiresHeader);
				}
				else {
					expiresHeader.setExpires(minExpiresHeader.getExpires());
				}
			} 
			catch (InvalidArgumentException e) {
				return fail(event);
			}  

			// Stamps the current counter and then advances it, e.g. cSeq 5 sends CSeq 5 and leaves
			// 6 for the next request.
			CSeqHeader	cseqHeader = (CSeqHeader) fsmContext.registerRequest.getHeader(CSeqHeader.NAME);

			try {
				cseqHeader.setSeqNumber(fsmContext.cSeq);
				fsmContext.cSeq += 1;
			} 
			catch (InvalidArgumentException e) {
				return fail(event);
			}

			// A clone is sent, so the template kept in the context stays separate from the message
			// handed to the stack.
			Request sipRequest = (Request) fsmContext.registerRequest.clone();

			sipClientTxn = sipHelper.sendRequest(sipRequest);

			if (sipClientTxn == null) {
				return fail(event);                
			}

			// Converts seconds to milliseconds, e.g. 3600 becomes 3600000. After a successful
			// resend, control falls through to the checks below, which read this same 423
			// response.
			fsmContext.expiresMs = expiresHeader.getExpires() * 1000;
		}
		else if (sipResponse.getStatusCode() != 200) {
			// Any other non-200 status fails; the Reason text is added to the warning only when
			// that header is present.
			ReasonHeader reasonHeader = (ReasonHeader) sipResponse.getHeader(ReasonHeader.NAME);

			if (reasonHeader != null) {
				LogUtility.warn(logger, fsmContext.callId, "Registartion failed (" + reasonHeader.getText() + "):" + fsmContext.aorBinding);
			}
			else {
				LogUtility.warn(logger, fsmContext.callId, "Registartion failed: " + fsmContext.aorBinding);
			}

			return fail(event);
		}

		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.callId, "Registered: " + fsmContext.aorBinding);
		}

		// Check for an expiry header
		ExpiresHeader expiresHeader = (ExpiresHeader) sipResponse.getHeader(ExpiresHeader.NAME);

		if (expiresHeader != null) {
			fsmContext.expiresMs = expiresHeader.getExpires() * 1000;
		}

		// Check for an expires contact property
		ContactHeader contactHeader = (ContactHeader) sipResponse.getHeader(ContactHeader.NAME);

		// Checked after the Expires header, so a positive Contact expires takes precedence, e.g.
		// Expires 3600 with contact expires 1800 gives 1800000. expiresMs keeps any earlier value
		// when neither header is present.
		if (contactHeader != null && contactHeader.getExpires() > 0) {
			fsmContext.expiresMs = contactHeader.getExpires() * 1000;
		}

		// Zero or negative means no usable refresh interval, so the action fails rather than
		// passing with a binding that has no timer.
		if (fsmContext.expiresMs <= 0) {
			LogUtility.warn(logger, fsmContext.callId, "Expiry time not defined for: " + fsmContext.aorBinding);

			return fail(event);
		}

		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.callId, "Expiry time: " + fsmContext.expiresMs + "ms");
		}

		return pass(event);
	}
}
