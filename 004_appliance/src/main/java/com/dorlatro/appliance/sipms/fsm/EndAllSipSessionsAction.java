/*
 * Tells every service UA in the shared context's suaMap to end its processing. It removes no
 * entries itself, so the map still holds its UAs after this runs. Anything thrown while it runs is
 * logged as unexpected, and a null transition is returned.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndAllSipSessionsAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(EndAllSipSessionsAction.class);

	private SipMediaServerFsmContext fsmContext;
	
	public EndAllSipSessionsAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute() {

		// With no active UAs there is nothing to end, and returning here also skips the debug
		// count.
		if (fsmContext.suaMap.isEmpty()) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Ending " + fsmContext.suaMap.size() + " active sessions");
		}
		Set<String> callIdSet = fsmContext.suaMap.keySet();
		// Each UA is fetched by its key and told to end. Entries are removed elsewhere, for
		// example by the RTP event action once a UA reports processing complete.
		for (String callId : callIdSet) {
			SipServiceUA ua = fsmContext.suaMap.get(callId);
			ua.endProcessing();
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}
}
