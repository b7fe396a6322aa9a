/*
 * Routes a SIP transaction-terminated event to the user agent whose request the transaction
 * carried. It takes the server or client transaction as the event indicates and reads its request.
 * The owner is then resolved in the same order as for responses and timeouts: service UA by
 * Call-ID, service UA by From ID, then registration UA by Call-ID. Events without a usable
 * Call-ID, or without a From ID after the Call-ID misses, are logged and ignored, and every path
 * returns null.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipTransactionTerminatedAction extends FsmGenericAction<TransactionTerminatedEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipTransactionTerminatedAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public OnSipTransactionTerminatedAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(TransactionTerminatedEvent event) {

		// TXN terminated for which SIP message?
		
		Transaction txn = null;
		
		// Each event carries one transaction, and this flag picks the getter that returns the
		// terminated one.
		if (event.isServerTransaction()) {
			
			// Server transaction terminated
			txn = event.getServerTransaction();
			
		} else {
			
			// Client transaction terminated
			txn = event.getClientTransaction();
		}

		Request sipRequest = txn.getRequest();
		
		if (logger.isDebugEnabled()) {
			logger.debug("SIP TXN terminated: " + txn.getBranchId() + "\n" + sipRequest + "\n");
		}

		// Who is the originator of the SIP request?
		
		String callId = fsmContext.sipHelper.getCallId(sipRequest);
		if (callId == null) {
			logger.warn("Ignoring SIP transaction, 'Call-ID' not present in request for transaction:"
					+ txn.getBranchId());
			return null;
		}

		// The Call-ID is tried first, and the From-ID lookup runs only on a miss. A UA stored
		// under the Call-ID therefore always wins.
		SipServiceUA sua = fsmContext.suaMap.get(callId);
		if (sua == null) {

			String fromId = fsmContext.sipHelper.getFromId(sipRequest);
			if (fromId == null) {
				logger.warn("Ignoring SIP transaction for request, 'From' not present in request for transaction:\n"
								+ sipRequest + "\n");
				return null;
			}

			sua = fsmContext.suaMap.get(fromId);
		}

		if (sua != null) {
			sua.processTransactionTerminated(event);
			
		} else {

			// Reached only when neither key matched a service UA. If no registration UA matches
			// either, the event is dropped silently.
			SipRegistrationUA rua = fsmContext.ruaMap.get(callId);
			if (rua != null) {
				rua.processTransactionTerminated(event);
			}
		}

		return null;
	}
}
