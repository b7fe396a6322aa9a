/*
 * Routes a SIP transaction timeout to the user agent that owns the timed-out request. The
 * transaction comes from the server or client side as the event indicates, and its request
 * supplies the keys: Call-ID for suaMap, then From ID, then Call-ID again for ruaMap. A missing
 * Call-ID, or a missing From ID after the Call-ID misses, drops the event with a warning.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipTimeoutAction extends FsmGenericAction<TimeoutEvent> {
	
	private static Logger logger = LoggerFactory.getLogger(OnSipTimeoutAction.class);
	
	private SipMediaServerFsmContext fsmContext;

	public OnSipTimeoutAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(TimeoutEvent event) {
		
		Transaction txn = null;
		
		// The event carries one of the two transactions, and the flag says which getter returns
		// it.
		if (event.isServerTransaction()) {
			
			// Timeout on server transaction
			txn = event.getServerTransaction();
			
		} else {
			
			// Timeout on client transaction
			txn = event.getClientTransaction();
		}

		// The IDs used for routing below come from this request, not from the event.
		Request sipRequest = txn.getRequest();
		
		if (logger.isDebugEnabled()) {
			logger.debug("SIP TXN timeout: " + txn.getBranchId() + "\n" + sipRequest + "\n");
		}

		String callId = fsmContext.sipHelper.getCallId(sipRequest);
		if (callId == null) {
			logger.warn("Ignoring SIP timeout, 'Call-ID' not present in request for transaction:"
					+ txn.getBranchId());
			return null;
		}
		
		SipServiceUA sua = fsmContext.suaMap.get(callId);
		if (sua == null) {

			String fromId = fsmContext.sipHelper.getFromId(sipRequest);
			if (fromId == null) {
				logger.warn("Ignoring SIP timeout for request, 'From' not present:\n"
								+ sipRequest + "\n");
				return null;
			}

			sua = fsmContext.suaMap.get(fromId);
		}

		if (sua != null) {
			sua.processTimeout(event);
			
		} else {

			// Falls back to a registration UA by Call-ID. If there is none, the timeout is ignored
			// without a log line.
			SipRegistrationUA rua = fsmContext.ruaMap.get(callId);
			if (rua != null) {
				rua.processTimeout(event);
			}
		}

		return null;
	}
}
