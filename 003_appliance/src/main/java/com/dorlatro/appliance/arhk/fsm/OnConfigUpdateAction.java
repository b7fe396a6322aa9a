package com.dorlatro.appliance.arhk.fsm;

import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

/**
 * 
 * This action is used to handle config update events that originate from 
 * the configuration repository. The purge limits are read on every 
 * house keeping event. 
 *
 */
class OnConfigUpdateAction extends FsmGenericAction<ApplicationPropertyChangeNotification> {

	private AuditHouseKeeperFsmContext fsmContext;

	public OnConfigUpdateAction(AuditHouseKeeperFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public FsmTransition execute(ApplicationPropertyChangeNotification event) {
		if (event.getKey().compareTo("arhk.ipc.audit.topic.trace") == 0) {
			fsmContext.noticeLogger.setTraceNotices(fsmContext.appConfig.isIpcAuditTopicTrace());
		}
		return null;
	}
}
