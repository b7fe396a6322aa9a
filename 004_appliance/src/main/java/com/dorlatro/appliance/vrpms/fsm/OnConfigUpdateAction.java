/*
 * Applies the two settings that change while running. When a property change notification names
 * the session topic trace key or the VRP trace key, the flag is re-read from appConfig and passed
 * to the tracer or the session manager.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.config.ApplicationPropertyListChangeNotification;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

import javax.management.Notification;

class OnConfigUpdateAction
		extends FsmGenericAction<Notification>
{
private VrpMediaServerFsmContext fsmContext;


	public OnConfigUpdateAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	@Override
	public FsmTransition execute(Notification notification)
	{
		if (notification instanceof ApplicationPropertyChangeNotification) {
			ApplicationPropertyChangeNotification apcn = (ApplicationPropertyChangeNotification)notification;
			// Handle changed setting(s)
			// NB - We only care about configuration changes that take effect dynamically
			if (apcn.getKey().compareTo("vrpms.ipc.session.topic.trace") == 0) {
				fsmContext.sessionTopicTracer.setIpcTrace(fsmContext.appConfig.isIpcSessionTopicTrace());
			}
			else if (apcn.getKey().compareTo("vrpms.vrp.trace") == 0) {
				fsmContext.vrpSessionManager.setTraceVrp(fsmContext.appConfig.isVrpTrace());
			}
		}
		else if (notification instanceof ApplicationPropertyListChangeNotification) {
			// Not processing any additions or deletions
		}
		// Returns a null transition for every notification type.
		return null;
	}
}
