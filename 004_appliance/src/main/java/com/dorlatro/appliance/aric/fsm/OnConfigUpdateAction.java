package com.dorlatro.appliance.aric.fsm;

import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

/**
 * 
 * This action is used to handle config update events that originate from 
 * the configuration repository. 
 *
 */
class OnConfigUpdateAction extends FsmGenericAction<ApplicationPropertyChangeNotification> {
		
    private AuditIpcConnectorFsmContext fsmContext;
    
    /**
     * Constructor
     * @param fsmContext FSM state data
     */
	public OnConfigUpdateAction(AuditIpcConnectorFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public FsmTransition execute(ApplicationPropertyChangeNotification event) {

		// Only the trace key is handled, and other keys are ignored. The value is read from
		// appConfig, not from the notification, and applied to both outgoing notices and inbound
		// tracing. Both fields must be set.
		if (event.getKey().compareTo("aric.ipc.audit.topic.trace") == 0) {
			fsmContext.noticeLogger.setTraceNotices(fsmContext.appConfig.isIpcAuditTopicTrace());
			fsmContext.ipcAuditTopicTracer.setIpcTrace(fsmContext.appConfig.isIpcAuditTopicTrace());
		}

		return null;
	}
}
