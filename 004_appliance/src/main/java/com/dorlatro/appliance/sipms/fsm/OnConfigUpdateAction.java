/*
 * Applies live changes to the two trace settings. When the changed key matches one of them, the
 * current value is read again from appConfig and pushed into the SIP helper or the session-topic
 * tracer. Any other key is ignored, and no transition is returned.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

class OnConfigUpdateAction extends FsmGenericAction<ApplicationPropertyChangeNotification> {

	private SipMediaServerFsmContext fsmContext;
	
	public OnConfigUpdateAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(ApplicationPropertyChangeNotification event) {
		
		// compareTo == 0 is an exact string match, and the new value is taken from appConfig
		// rather than from the event.
		if (event.getKey().compareTo("sipms.sip.trace") == 0) {
			fsmContext.sipHelper.setTraceSip(fsmContext.appConfig.isSipTrace());
		} else if (event.getKey().compareTo("sipms.ipc.session.topic.trace") == 0) {
			fsmContext.sessionTopicTracer.setIpcTrace(fsmContext.appConfig.isIpcSessionTopicTrace());
		}
		
		return null;
	}

}
