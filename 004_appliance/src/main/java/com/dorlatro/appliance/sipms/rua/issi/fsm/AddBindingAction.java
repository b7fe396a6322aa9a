/*
 * Builds one SIP REGISTER request from the binding in the shared FSM context and sends it through
 * the registration helper. The context supplies the registrar, AoR, location address, display
 * name, Call-ID and CSeq. It gets back the incremented CSeq, the granted expiry in milliseconds
 * and a stored copy of the request. The action passes once the helper returns a client
 * transaction. It fails when the helper returns null or a header cannot be built, and every
 * failure clears the stored copy first.
 */
package com.dorlatro.appliance.sipms.rua.issi.fsm;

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
import javax.sip.header.AcceptHeader;
import javax.sip.header.AllowHeader;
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
	private IssiUserRegistationUAFsmContext fsmContext;		
	private SipRegistrationUAContext ruaContext;
	
	public AddBindingAction(IssiUserRegistationUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}
	
	public AddBindingAction(IssiUserRegistationUAFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		// The context's ruaContext must already be set, as the FSM constructor does, because it is
		// read once here and not looked up again.
		this.ruaContext = this.fsmContext.ruaContext;
	}



	@Override
	protected FsmTransition fail(Object o) {	
	    // Clears the stored REGISTER so a failed attempt leaves no request behind for other
	    // actions, then returns the base class's failure result.
	    fsmContext.registerRequest = null;
	    return super.fail(o);
	}

	@Override
	public FsmTransition execute(Object o) {
		if (logger.isDebugEnabled()) {
			LogUtility.debug(logger, fsmContext.callId, "Registering: " + fsmContext.aorBinding);
		}

		SipSessionSipHelper sipHelper = ruaContext.sipHelper;		
		HeaderFactory sipHeaderFactory = sipHelper.getSipHeaderFactory();
		AddressFactory sipAddressFactory = sipHelper.getSipAddressFactory();
		try {
			// REGISTER sip:<registrar> SIP/2.0
			URI requestURI = sipAddressFactory.createURI("sip:" + fsmContext.aorBinding.getRegistrar());
		
			// Via: SIP/2.0/UDP <local address>
			ViaHeader viaHeader = fsmContext.ruaContext.sipHelper.getUdpViaHeader();
					
			// Max-Forwards: 70
			MaxForwardsHeader maxForwardsHeader = sipHeaderFactory.createMaxForwardsHeader(70);			
			
			// From: "<display name>" <sip:<AoR address>>;tag=<tag>
			// To: "<display name>" <sip:<AoR address>>
			String u = "<sip:" + fsmContext.aorBinding.getAorAddress() + ">";
			// A non-null display name is put in front, unquoted and separated by one space, so
			// name D with AoR 100@reg gives D <sip:100@reg>.
			if (fsmContext.aorBinding.getAorDisplayName() != null) {
				u = fsmContext.aorBinding.getAorDisplayName() + " " + u; 
			}
			Address uAddress = sipAddressFactory.createAddress(u);
			ToHeader toHeader = sipHeaderFactory.createToHeader(uAddress, null);
			// To and From share one Address, and only From carries a tag, generated fresh for each
			// request built here.
			FromHeader fromHeader = sipHeaderFactory.createFromHeader(uAddress, Utils.getInstance().generateTag());

			// Call-ID
			
			CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(fsmContext.callId);
			
			// CSeq: <n> REGISTER
			CSeqHeader cseqHeader = sipHeaderFactory.createCSeqHeader(fsmContext.cSeq, "REGISTER");
			// The header takes the value before the increment, so the first REGISTER from a new
			// FSM uses CSeq 1 and the next one uses 2.
			fsmContext.cSeq += 1;

			// Contact: "<display name>" <sip:<location address>>
			u = "<sip:" + fsmContext.aorBinding.getLocationAddress() + ">";
			if (fsmContext.aorBinding.getAorDisplayName() != null) {
				u = fsmContext.aorBinding.getAorDisplayName() + " " + u; 
			}
			uAddress = sipAddressFactory.createAddress(u);
			ContactHeader contactHeader = sipHeaderFactory.createContactHeader(uAddress);
			
			ExpiresHeader expiresHeader = null;
			// A positive lifetime is cast to int and used for both the Expires header and the
			// Contact expires parameter; zero or negative falls back to 14400 for both.
			if (fsmContext.aorBinding.getLifetime() > 0) {
				// Expires: binding lifetime
				expiresHeader = sipHeaderFactory.createExpiresHeader((int)fsmContext.aorBinding.getLifetime());
				contactHeader.setExpires((int)fsmContext.aorBinding.getLifetime());
			}
			else {
				// Expires: 14400
				expiresHeader = sipHeaderFactory.createExpiresHeader(14400);
				contactHeader.setExpires(14400);
			}
			// Kept in milliseconds for the registered state, which refreshes after half of it:
			// 14400 s gives 14,400,000 ms and a refresh interval of 7,200,000 ms.
			fsmContext.expiresMs = expiresHeader.getExpires() * 1000;
			
			// Accept: application/sdp;level=1, application/x-tia-p25-issi
			AcceptHeader acceptSdpHeader = sipHeaderFactory.createAcceptHeader("application", "sdp");
			acceptSdpHeader.setParameter("level", "1");
			AcceptHeader acceptIssiHeader = sipHeaderFactory.createAcceptHeader("application", "x-tia-p25-issi");
			
			
			// Allow: INVITE, BYE, CANCEL, ACK, REGISTER, OPTIONS
			AllowHeader allowHeader = sipHeaderFactory.createAllowHeader("INVITE, BYE, CANCEL, ACK, REGISTER, OPTIONS");
		
			// Create "clean" SIP message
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
			sipRequest.setHeader(acceptSdpHeader);
			// addHeader appends, so the request carries both Accept values, whereas setHeader here
			// would replace the sdp one.
			sipRequest.addHeader(acceptIssiHeader);
			sipRequest.setHeader(allowHeader);
			

			// The stored copy is cloned before sending and then loses the branch parameter of its
			// Via header; the request passed to sendRequest keeps its Via as built.
			fsmContext.registerRequest = (Request)sipRequest.clone();
			
			// Drop the branch from the stored copy's 'Via' header
			viaHeader = (ViaHeader)fsmContext.registerRequest.getHeader("Via");
			viaHeader.removeParameter("branch");
			
			ClientTransaction sipClientTxn = sipHelper.sendRequest(sipRequest);
			// A null transaction is treated as failure and goes through fail, which drops the
			// stored copy.
			if (sipClientTxn == null) {
				return fail(o);				
			}

		} catch (InvalidArgumentException | ParseException e) {
			// Building a URI, address or header can throw these; the request is then not sent and
			// the action fails.
			LogUtility.error(logger, fsmContext.callId, "Cannot create a REGISTER request", e);
			return fail(o);
		}

		return pass(o);
	}
}
