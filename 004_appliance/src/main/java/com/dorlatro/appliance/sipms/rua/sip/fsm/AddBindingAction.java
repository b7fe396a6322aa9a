/*
 * Builds the first SIP REGISTER for the binding in fsmContext and sends it. It also stores a copy
 * as the template that the refresh, removal and 423-retry actions later renumber, clone and
 * resend. The request carries the shared Call-ID and the current fsmContext.cSeq, and the counter
 * then moves up so the next request gets the next number. The expiry is the binding lifetime, or
 * 3600 seconds when the lifetime is not positive, and is also written into fsmContext.expiresMs. A
 * header build error or a missing transaction clears the stored template through fail; a sent
 * request passes so that its response can drive the machine.
 */
package com.dorlatro.appliance.sipms.rua.sip.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AddBindingAction extends FsmPassFailAction<Object> {
	private static Logger logger = LoggerFactory.getLogger(AddBindingAction.class);
	
	private SipUserRegistationUAFsmContext fsmContext;
	private SipRegistrationUAContext ruaContext;
	
	public AddBindingAction(SipUserRegistationUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public AddBindingAction(SipUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.ruaContext = this.fsmContext.ruaContext;
	}

	@Override
	protected FsmTransition fail(Object arg) {
		// Refresh and removal both read registerRequest, so after this they depend on a later
		// successful AddBindingAction building it again.
		fsmContext.registerRequest = null;	// Reset the requset
		return super.fail(arg);
	}

	@Override
	public FsmTransition execute(Object arg) {
        if (logger.isDebugEnabled())
			LogUtility.debug(logger, fsmContext.callId, 
					"Registering: " + fsmContext.aorBinding);

		SipSessionSipHelper sipHelper = ruaContext.sipHelper;
		
		// Construct the SIP REGISTER message
        HeaderFactory sipHeaderFactory = sipHelper.getSipHeaderFactory();
        AddressFactory sipAddressFactory = sipHelper.getSipAddressFactory();
   
        try {
        		// Request URI (Regsitrar)
			URI requestURI = sipAddressFactory.createURI("sip:" + fsmContext.aorBinding.getRegistrar());
	 
	        // Via Header
			ViaHeader viaHeader = fsmContext.ruaContext.sipHelper.getUdpViaHeader();
	 
	        // Max Forwards Header
    			MaxForwardsHeader maxForwardsHeader = sipHeaderFactory.createMaxForwardsHeader(70);
	             
	         // To Header
	        String addressText = "<sip:" + fsmContext.aorBinding.getAorAddress() + ">";
	        // A display name goes in front of the bracketed URI, e.g. display name D gives D
	        // <sip:AOR>; with no display name the bare bracketed URI is used.
	        if (fsmContext.aorBinding.getAorDisplayName() != null) 
	        		addressText = fsmContext.aorBinding.getAorDisplayName() + " " + addressText;
	        Address uAddress = sipAddressFactory.createAddress(addressText);
			ToHeader toHeader = sipHeaderFactory.createToHeader(uAddress,  null);
	 
	        // From header
			FromHeader fromHeader = sipHeaderFactory.createFromHeader(uAddress,  
					Utils.getInstance().generateTag());

	        //Call Id header
			CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(fsmContext.callId);
	 
	        // CSeq Header
			CSeqHeader cseqHeader = sipHeaderFactory.createCSeqHeader(fsmContext.cSeq, Request.REGISTER);
			// The counter moves on right after use, e.g. the first REGISTER carries CSeq 1 and
			// leaves fsmContext.cSeq at 2 for the next refresh or retry.
			fsmContext.cSeq++;
	            
	        // Contact Header
	        addressText = "<sip:" + fsmContext.aorBinding.getLocationAddress() + ">";
	        if (fsmContext.aorBinding.getAorDisplayName() != null) 
	    			addressText = fsmContext.aorBinding.getAorDisplayName() + " " + addressText;
			uAddress = sipAddressFactory.createAddress(addressText);
			ContactHeader contactHeader = sipHeaderFactory.createContactHeader(uAddress);
 
	        // Expires header
			ExpiresHeader expiresHeader = null;
			// The lifetime is cast to int for both the Expires header and the Contact expires
			// parameter, e.g. a lifetime of 120 gives 120 in both.
			if (fsmContext.aorBinding.getLifetime() > 0L) {
				expiresHeader = sipHeaderFactory.createExpiresHeader((int) fsmContext.aorBinding.getLifetime());
				contactHeader.setExpires((int) fsmContext.aorBinding.getLifetime());
			}
			else {
				// A lifetime of 0 or less falls back to 3600 seconds, which the line below turns
				// into an expiresMs of 3600000; RegisteredState halves that to time the first
				// refresh.
				expiresHeader = sipHeaderFactory.createExpiresHeader(3600);
				contactHeader.setExpires(3600);
			}
			
			// Set the initial re-registration time
			fsmContext.expiresMs = (long) (expiresHeader.getExpires() * 1000);
							
			// Create the REGISTER message using the headers
			SIPRequest sipRequest = new SIPRequest();
			sipRequest.setMethod(Request.REGISTER);
			sipRequest.setRequestURI(requestURI);
			sipRequest.setHeader(viaHeader);
			sipRequest.setHeader(maxForwardsHeader);
			sipRequest.setHeader(fromHeader);
			sipRequest.setHeader(toHeader);
			sipRequest.setHeader(callIdHeader);
			sipRequest.setHeader(cseqHeader);
			sipRequest.setHeader(contactHeader);
			sipRequest.setHeader(expiresHeader);
		
			// Save the REGISTER request - will be needed in FSM actions and cloned for each trans4ction
			fsmContext.registerRequest = (Request) sipRequest.clone();
			
			// The Via branch parameter will be regenerated by the stack for each transaction
			viaHeader = (ViaHeader) fsmContext.registerRequest.getHeader(ViaHeader.NAME);	
			// Only the stored copy loses its branch; the request sent below keeps its Via exactly
			// as built.
			viaHeader.removeParameter("branch");
			
			// Send the REGISTER
            ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
            // A null transaction means the helper sent nothing, and fail clears the template that
            // was just saved.
            if (sipClientTxn == null) return fail(arg);
        } 
        catch (InvalidArgumentException | ParseException x) {
            LogUtility.error(logger, fsmContext.callId, 
            		"Cannot create a REGISTER request", x);
            // Both a bad header value and an unparsable address end here, before anything is sent.
            return fail(arg);
		}
        
        // REGISTER send pass the response to the FSM
	    return pass(arg);
    }
}
