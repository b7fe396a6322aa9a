/*
 * Handles a SIP request that arrives while the binding is registered: it answers first, then may
 * run the removal or refresh action that the FSM built in advance. A request without a Contact
 * header runs the removal action. A request whose body is application/x-tia-p25-issi and carries a
 * force-register element runs the refresh action. The chosen action's transition is returned, and
 * every other path returns null.
 */
package com.dorlatro.appliance.sipms.rua.issi.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.issi.body.IssiBody;
import com.dorlatro.protocol.issi.body.IssiRegisterParameters;
import com.dorlatro.protocol.issi.body.register.IssiRForceRegister;
import com.dorlatro.protocol.issi.sip.message.IssiBodyContent;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnSipRegisterRequestAction extends FsmGenericAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipRegisterRequestAction.class);	
	private IssiUserRegistationUAFsmContext fsmContext;
	private SipRegistrationUAContext ruaContext;
	private RefreshBindingAction refreshBindingAction;
	private RemoveBindingAction removeBindingAction;

	public OnSipRegisterRequestAction(IssiUserRegistationUAFsmContext fsmContext, RefreshBindingAction refreshBindingAction, RemoveBindingAction removeBindingAction) {
		this.fsmContext = fsmContext;
		this.ruaContext = this.fsmContext.ruaContext;
		this.refreshBindingAction = refreshBindingAction;
		this.removeBindingAction = removeBindingAction;
	}

	@Override
	public FsmTransition execute(RequestEvent requestEvent) {
		SipSessionSipHelper sipHelper = ruaContext.sipHelper;
		Request sipRequest = requestEvent.getRequest();
		
	    ServerTransaction sipServerTxn = sipHelper.getServerTransaction(requestEvent);
	    // Without a server transaction a 500 is sent against the raw request and no transition is
	    // made.
	    if (sipServerTxn == null) {
	    	LogUtility.error(logger, fsmContext.callId, "Cannot create SIP transactions");
	    	sipHelper.sendResponse(500, sipRequest);
	    	return null;
	    }

	    // Send response back
	    Response sipResponse = sipHelper.sendResponse(200, sipServerTxn);   
	    // A null result from sending the 200 ends processing with no transition.
	    if (sipResponse == null) {
	    	return null;
	    }
	    	    
	    // Check if binding needs to be removed
	    ContactHeader contactHeader = (ContactHeader)sipRequest.getHeader(ContactHeader.NAME);
	    if (contactHeader == null) {
	    	// The removal action runs inline with a placeholder argument, and its transition
	    	// becomes this action's result.
	    	return removeBindingAction.execute(new Object());
	    }
	   	    
	    ContentLengthHeader contentLengthHeader = (ContentLengthHeader)sipRequest.getHeader(ContentLengthHeader.NAME);
	    // The request must carry Content-Length; a value of zero or less means there is no body to
	    // inspect.
	    if (contentLengthHeader.getContentLength() <= 0) {
	    	return null;
	    }
	    
	    ContentTypeHeader contentTypeHeader = (ContentTypeHeader)sipRequest.getHeader(ContentTypeHeader.NAME);
	    // compareTo is case-sensitive, so type and subtype must match in exactly this lower-case
	    // form.
	    if ("application".compareTo(contentTypeHeader.getContentType()) != 0) {
	    	return null;
	    }
	    
	    if ("x-tia-p25-issi".compareTo(contentTypeHeader.getContentSubType()) != 0) {
	    	return null;
	    }
	    
	    byte[] issiContent = (byte[])sipRequest.getRawContent();	    	    
	    
	    // Process the ISSI message content
	    // Determine if a REGISTER REQ is needed
		IssiBodyContent bodyContent = new IssiBodyContent();
		// The raw bytes are decoded with the platform default charset before parsing.
		bodyContent.setContent(new String(issiContent));
		IssiBody issiBody = bodyContent.getIssiBody();
		IssiRegisterParameters issiProfile = new IssiRegisterParameters(issiBody);
		IssiRForceRegister rForce = issiProfile.getForceRegister();
		// Register content without a force-register element leaves the binding as it is and
		// returns null.
		if (rForce != null) {
			// Refresh the binding now
			return refreshBindingAction.execute(new Object());
		}
		
		return null;
	}
}
