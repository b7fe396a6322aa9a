/*
 * Routes a SIP stack IO exception to the service or registration UA it belongs to. The Call-ID
 * comes from the transaction's request when the source is a Transaction, or from the dialog when
 * the source is a Dialog. Service UAs are tried first by Call-ID and, for transaction sources
 * only, by the request's From ID. If neither matches, the registration UA stored under the Call-ID
 * is tried. Unroutable events are dropped, and null is returned on every path.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.sip.Dialog;
import javax.sip.IOExceptionEvent;
import javax.sip.Transaction;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipIOExceptionAction extends FsmGenericAction<IOExceptionEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipIOExceptionAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public OnSipIOExceptionAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(IOExceptionEvent event) {

		String callId = null;
		
		// Set only for Transaction sources. It gates the From-ID fallback below, because a Dialog
		// source supplies no request.
		Request sipRequest = null;
		Object source = event.getSource();
		if (source instanceof Transaction) {
			
			Transaction txn = (Transaction) source;
			sipRequest = txn.getRequest();
			
			if (logger.isDebugEnabled()) {
				logger.debug("SIP TXN IO exception: " + txn.getBranchId() + "\n" + sipRequest + "\n");
			}

			callId = fsmContext.sipHelper.getCallId(sipRequest);
			if (callId == null) {
				logger.warn("Ignoring SIP IOException, 'Call-ID' not present in request for transaction:"
						+ txn.getBranchId());
				return null;
			}

		} else if (source instanceof Dialog) {
			Dialog sipDialog = (Dialog) source;
			
			if (logger.isDebugEnabled()) {
				logger.debug("SIP DLG IO exception: " + sipDialog.getDialogId());
			}

			callId = fsmContext.sipHelper.getCallId(sipDialog);
			if (callId == null) {
				logger
						.warn("Ignoring SIP IOException, 'Call-ID' not present in dialogue");
				return null;
			}
		}
		
		SipServiceUA sua = fsmContext.suaMap.get(callId);
		// The From-ID fallback needs a request, so for Dialog sources a Call-ID miss goes straight
		// to the registration lookup.
		if (sua == null && sipRequest != null) {

			String fromId = fsmContext.sipHelper.getFromId(sipRequest);
			if (fromId == null) {
				logger.warn("Ignoring SIP IOException for request, 'From' not present:\n"
								+ sipRequest + "\n");
				return null;
			}

			sua = fsmContext.suaMap.get(fromId);
		}

		if (sua != null) {
			sua.processIOException(event);
			
		} else {

			// The registration UA is looked up by Call-ID only; the From-ID fallback does not
			// apply to it.
			SipRegistrationUA rua = fsmContext.ruaMap.get(callId);
			if (rua != null) {
				rua.processIOException(event);
			}
		}
			
		return null;
	}
}
