/*
 * Services registration UAs one per REGISTER event, in turns. ruaIdRegisterList acts as a work
 * queue that is refilled from ruaIdList when empty, and each call checks the binding of one UA. A
 * UA whose binding is removed is dropped from both ruaMap and ruaIdList. Once ruaMap is empty,
 * lastUaTransition is returned; otherwise null.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRegisterEventAction extends FsmGenericAction<Object> {

	private static Logger logger = LoggerFactory.getLogger(OnRegisterEventAction.class);

	private SipMediaServerFsmContext fsmContext;
	/**
	 * Transition handed back once no registration UAs remain. It is set by the constructor or the
	 * setter and may be null.
	 */
	private FsmTransition lastUaTransition;
	
	public OnRegisterEventAction(SipMediaServerFsmContext fsmContext) {
		this(fsmContext, null);
	}

	public OnRegisterEventAction(SipMediaServerFsmContext fsmContext, FsmTransition lastUaTransition) {
		this.fsmContext = fsmContext;
		this.lastUaTransition = lastUaTransition;
	}

	public void setLastUaTransition(FsmTransition lastUaTransition) {
		this.lastUaTransition = lastUaTransition;
	}

	@Override
	public FsmTransition execute(Object argument) {

		if (fsmContext.ruaMap.isEmpty()) {
			return lastUaTransition;
		}

		// Starts a new round with every known ID. For example, IDs [a, b, c] give one check per
		// event for three events, and then the queue is refilled.
		if (fsmContext.ruaIdRegisterList.isEmpty()) {
			fsmContext.ruaIdRegisterList.addAll(fsmContext.ruaIdList);
		}

		// The head is taken out of the queue, so each ID is checked once per round.
		String callId = fsmContext.ruaIdRegisterList.remove(0);
		SipRegistrationUA ua = fsmContext.ruaMap.get(callId);
		try {
			ua.checkBinding();
			
		} finally {
		
			// Runs even if checkBinding throws, so a UA whose binding is gone is dropped before
			// the exception propagates.
			if (ua.isBindingRemoved()) {
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, callId, "Done processing REGISTER session");
				}
				fsmContext.ruaMap.remove(callId);
				fsmContext.ruaIdList.remove(callId);
			}
		}
		
		return fsmContext.ruaMap.isEmpty() ? lastUaTransition : null;
	}
}
