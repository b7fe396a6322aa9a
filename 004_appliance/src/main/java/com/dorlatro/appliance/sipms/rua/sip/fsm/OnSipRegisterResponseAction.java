/*
 * Handles each response to a REGISTER sent for the binding and decides whether the machine passes
 * or fails. A 401 or 407 is answered through the helper's challenge handling. A 423 sets the
 * stored template's Expires to the registrar's minimum and resends the template, and any other
 * non-200 status fails. A 200, and a 423 that was resent, both reach the common tail. That tail
 * takes the refresh period from the response's Expires header, then from a positive Contact
 * expires, and fails when no positive period results.
 */
package com.dorlatro.appliance.sipms.rua.sip.fsm;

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
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipRegisterResponseAction extends FsmPassFailAction<ResponseEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipRegisterResponseAction.class);

	private SipUserRegistationUAFsmContext fsmContext;
	private SipRegistrationUAContext ruaContext;

	public OnSipRegisterResponseAction(SipUserRegistationUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipRegisterResponseAction(SipUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.ruaContext = this.fsmContext.ruaContext;
	}

	@Override
	public FsmTransition execute(ResponseEvent event) {
		SipSessionSipHelper sipHelper = ruaContext.sipHelper;
		HeaderFactory sipHeaderFactory = sipHelper.getSipHeaderFactory();

		// Get the response
		Response sipResponse = event.getResponse();
		// A pass here only means a new challenged transaction was started; its response comes back
		// as a separate event.
		if (sipResponse.getStatusCode() == Response.UNAUTHORIZED ||
			sipResponse.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED) {

			// Authorization challenge
			ClientTransaction sipClientTxn = ruaContext.sipHelper.handleChallenge(event);
			// The counter only moves when the helper returned a transaction, so a failed challenge
			// leaves fsmContext.cSeq as it was.
			if (sipClientTxn != null) {
				// CSeq must be incremented for second transaction
				fsmContext.cSeq++;
			}

			return (sipClientTxn != null) ? pass(event) : fail(event);
		}
		else if (sipResponse.getStatusCode() == Response.INTERVAL_TOO_BRIEF) {
			// Minimum expiry
			MinExpiresHeader minExpiresHeader = 
					(MinExpiresHeader) sipResponse.getHeader(MinExpiresHeader.NAME);
			// Without Min-Expires there is no value to retry with, so the attempt fails.
			if (minExpiresHeader == null) return fail(event);
			
			// Set minimum expiry on the REGISTER request and re-send
        		ExpiresHeader expiresHeader = (ExpiresHeader)
        				fsmContext.registerRequest.getHeader(ExpiresHeader.NAME);
			try {
				// The template normally already has Expires from AddBindingAction, and the create
				// branch covers one without it; e.g. Min-Expires 600 turns Expires 3600 into 600.
				if (expiresHeader == null) {
					expiresHeader = sipHeaderFactory.createExpiresHeader(
						minExpiresHeader.getExpires());
        				fsmContext.registerRequest.setHeader(expiresHeader);
				}
				else {
					expiresHeader.setExpires(minExpiresHeader.getExpires());
				}
			} 
			catch (InvalidArgumentException x) {
				return fail(event);
			}
        		
			// Set the new CSeq 
			CSeqHeader cseqHeader = (CSeqHeader)
        				fsmContext.registerRequest.getHeader(CSeqHeader.NAME);
			try {
				// The retry needs a new CSeq, e.g. with cSeq at 2 the resent request carries 2 and
				// the counter becomes 3.
				cseqHeader.setSeqNumber(fsmContext.cSeq);
				fsmContext.cSeq++;
			} 
			catch (InvalidArgumentException x) {
				return fail(event);
			}
        				
			// Send the REGISTER request again
			Request sipRequest = (Request) fsmContext.registerRequest.clone();
			ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
			// After a successful resend this branch does not return; it falls through to the tail
			// below with the 423 response.
			if (sipClientTxn == null) return fail(event);
					
			// Set the re-registration time for the second register
			fsmContext.expiresMs = (long) (expiresHeader.getExpires() * 1000);
		}
		else if (sipResponse.getStatusCode() != Response.OK) {
			// Registration failed
			LogUtility.warn(logger, fsmContext.callId, 
					"Registartion failed: " + fsmContext.aorBinding);
			return fail(event);
		}

		// Registration succeeded
        if (logger.isDebugEnabled())
			LogUtility.debug(logger, fsmContext.callId, 
					"Registered: " + fsmContext.aorBinding);
		
		// Get the expires header from last response 
        ExpiresHeader expiresHeader = (ExpiresHeader)
        		sipResponse.getHeader(ExpiresHeader.NAME);
        // Response values replace the expiry set when the request was built, e.g. Expires 3600
        // gives 3600000 ms.
        if (expiresHeader != null)
        		fsmContext.expiresMs = (long) (expiresHeader.getExpires() * 1000);

        // Get the current expires from the Contact header
		ContactHeader contactHeader = (ContactHeader) 
				sipResponse.getHeader(ContactHeader.NAME);
		if (contactHeader != null) {
			// Only a positive Contact expires overrides, and it is checked second, so Expires 3600
			// with Contact expires=1800 leaves 1800000 ms.
			if (contactHeader.getExpires() > 0)
				fsmContext.expiresMs = (long) (contactHeader.getExpires() * 1000);
		}

		// Must have an expiration value
		if (fsmContext.expiresMs <= 0L) {
			// A reply with Expires 0 and no positive Contact expires ends here; a removal reply
			// may look like this, and DeregisteringState sends both outcomes to the final state.
			LogUtility.warn(logger, fsmContext.callId, 
					"Expiry time not defined for: " + fsmContext.aorBinding);
			return fail(event);
		}
		else if (logger.isDebugEnabled()){
			LogUtility.debug(logger, fsmContext.callId, 
					"Expiry time: " + fsmContext.expiresMs + "ms");
		}
		
		// Done
		return pass(event);
	}
}
