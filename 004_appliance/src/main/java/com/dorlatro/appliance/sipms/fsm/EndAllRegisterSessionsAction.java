/*
 * Asks every registration UA in ruaMap to remove its binding and does nothing when the map is
 * empty. Entries stay in the map; each UA only has removeBinding called on it.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndAllRegisterSessionsAction extends FsmBasicAction {
	
	private static Logger logger = LoggerFactory.getLogger(EndAllRegisterSessionsAction.class);

	private SipMediaServerFsmContext fsmContext;

	public EndAllRegisterSessionsAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	public void execute() {
		
		// An empty map returns here, so nothing is logged.
		if (fsmContext.ruaMap.isEmpty()) return;
		
		if (logger.isDebugEnabled()) logger.debug("Ending " + fsmContext.ruaMap.size() + " REGISTER sessions");
		
		Set<String> callIdSet = fsmContext.ruaMap.keySet();
		for (String callId : callIdSet) {
			SipRegistrationUA ua = fsmContext.ruaMap.get(callId);
			ua.removeBinding();
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
