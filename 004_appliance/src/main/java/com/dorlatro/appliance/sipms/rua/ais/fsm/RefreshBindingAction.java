/*
 * Refreshes the registration by re-sending the stored REGISTER template under the next CSeq
 * number. It passes as soon as the helper returns a client transaction; the registrar's answer
 * arrives later as a separate response event. Every failure path clears the template from the
 * shared context.
 */
package com.dorlatro.appliance.sipms.rua.ais.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RefreshBindingAction 
extends FsmPassFailAction<Object> {
	private static Logger logger = LoggerFactory.getLogger(RefreshBindingAction.class);

	private AisUserRegistationUAFsmContext fsmContext;
	private SipRegistrationUAContext ruaContext;

	public RefreshBindingAction(AisUserRegistationUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public RefreshBindingAction(AisUserRegistationUAFsmContext	fsmContext, 
			FsmTransition passTransition, 
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.ruaContext = this.fsmContext.ruaContext;
	}

	@Override
	protected FsmTransition fail(Object event) {
		fsmContext.registerRequest = null;

		return super.fail(event);
	}
	
	@Override
	public FsmTransition execute(Object event) {
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.callId, "Reregistering: " + fsmContext.aorBinding);
		}

		SipSessionSipHelper sipHelper = ruaContext.sipHelper;

		// Update the expected response
		ClientTransaction sipClientTxn;

		// Requires registerRequest to be non-null and to carry a CSeq header.
		CSeqHeader	cseqHeader = (CSeqHeader) fsmContext.registerRequest.getHeader(CSeqHeader.NAME);

		try {
			// Uses the current counter and then advances it, e.g. 7 is sent and 8 is left for the
			// next request.
			cseqHeader.setSeqNumber(fsmContext.cSeq);
			fsmContext.cSeq += 1;
		} 
		catch (InvalidArgumentException e) {
			return fail(event);
		}

		// The clone is what gets sent, so the template kept in the context stays separate from it.
		Request sipRequest = (Request) fsmContext.registerRequest.clone();

		sipClientTxn = sipHelper.sendRequest(sipRequest);

		if (sipClientTxn == null) {
			return fail(event);                
		}

		return pass(event);
	}
}
