/*
 * Deregisters the binding by resending the stored REGISTER template with the next CSeq and its
 * Expires header set to 0. It relies on fsmContext.registerRequest having been built by
 * AddBindingAction, and it changes that template in place before cloning it. A failure to
 * renumber, to set the expiry or to send clears the template through fail.
 */
package com.dorlatro.appliance.sipms.rua.sip.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoveBindingAction extends FsmPassFailAction<Object> {
	private static Logger logger = LoggerFactory.getLogger(RemoveBindingAction.class);
	
	private SipUserRegistationUAFsmContext fsmContext;
	private SipRegistrationUAContext ruaContext;
	
	public RemoveBindingAction(SipUserRegistationUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public RemoveBindingAction(SipUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.ruaContext = this.fsmContext.ruaContext;
	}

	@Override
	protected FsmTransition fail(Object arg) {
		fsmContext.registerRequest = null;	// Reset the requset
		return super.fail(arg);
	}

	@Override
	public FsmTransition execute(Object arg) {
        if (logger.isDebugEnabled())
			LogUtility.debug(logger, fsmContext.callId, 
					"Deregistering: " + fsmContext.aorBinding);

		SipSessionSipHelper sipHelper = ruaContext.sipHelper;

        // Set the new CSeq 
		CSeqHeader cseqHeader = (CSeqHeader)
				fsmContext.registerRequest.getHeader(CSeqHeader.NAME);
		try {
			// As with a refresh, the template takes the current counter, e.g. 5, and the counter
			// then moves to 6.
			cseqHeader.setSeqNumber(fsmContext.cSeq);
			fsmContext.cSeq++;
		} 
		catch (InvalidArgumentException x) {
			return fail(arg);
		}

		// Set expiry to 0
		ExpiresHeader expiresHeader = (ExpiresHeader)
				fsmContext.registerRequest.getHeader(ExpiresHeader.NAME);
		try {
			// The zero is written into the template itself, so any clone taken from it afterwards
			// also asks for removal.
			expiresHeader.setExpires(0);
		} 
		catch (InvalidArgumentException x) {
			return fail(arg);
		}
		
		// Clone the REGISTER
		Request sipRequest = (Request) fsmContext.registerRequest.clone();
					
		// Send the REGISTER
		ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
		// A null transaction means nothing was sent; the fail transition that RegisteredState
		// supplies goes straight to the final state.
		if (sipClientTxn == null) return fail(arg);

        // Done
		return pass(arg);
	}
}
