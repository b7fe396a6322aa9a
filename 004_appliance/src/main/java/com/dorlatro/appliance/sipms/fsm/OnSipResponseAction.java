/*
 * Routes an incoming SIP response to its user agent after tracing it through the SIP helper. A
 * service UA is looked up in suaMap by Call-ID and then by From ID. If neither finds one, the
 * registration UA in ruaMap under the Call-ID receives the response. A response lacking a Call-ID,
 * or lacking a From ID after the Call-ID misses, is logged and dropped.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.sip.ResponseEvent;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipResponseAction extends FsmGenericAction<ResponseEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipResponseAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public OnSipResponseAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(ResponseEvent event) {

		Response sipResponse = event.getResponse();

		// Is the SIP message for an existing SIP Service UA?
		
		fsmContext.sipHelper.traceMessage(sipResponse); 

		// Tracing happens before this check, so responses that are then dropped are still traced.
		String callId = fsmContext.sipHelper.getCallId(sipResponse);
		if (callId == null) {
			logger.warn("Ignoring SIP message, 'Call-ID' not present:\n" + sipResponse.toString() + "\n");
			return null;
		}
		
		SipServiceUA sua = fsmContext.suaMap.get(callId);
		if (sua == null) {
		
			String fromId = fsmContext.sipHelper.getFromId(sipResponse);
			if (fromId == null) {
				logger.warn("Ignoring SIP message, 'From' not present:\n" + sipResponse.toString() + "\n");
				return null;
			}
			
			sua = fsmContext.suaMap.get(fromId);
		}
				
		if (sua != null) {
			sua.processResponse(event);
			
		} else {

			// Reached only when no service UA matched. A response that matches neither map is
			// dropped without a log line.
			SipRegistrationUA rua = fsmContext.ruaMap.get(callId);
			if (rua != null) {
				rua.processResponse(event);
			}
		}
			
		return null;
	}
}
