/*
 * Applies runtime changes to two trace settings, re-reading each from appConfig: the RTSP stack's
 * tracer and the session-topic IPC tracer. Any other key is ignored, and no transition is ever
 * returned. Both objects are dereferenced without null checks, so this needs an active server.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.config.ApplicationPropertyChangeNotification;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

class OnConfigUpdateAction extends FsmGenericAction<ApplicationPropertyChangeNotification>
{
	private RtspMediaServerFsmContext fsmContext = null;
	
	public OnConfigUpdateAction(RtspMediaServerFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
	}
	
	@Override
	public FsmTransition execute(ApplicationPropertyChangeNotification event)
	{
		// compareTo returning 0 means an exact key match.
		if (event.getKey().compareTo("rtspms.rtsp.trace") == 0)
		{
			fsmContext.rtspStack.getRtspTracer().setTraceRtsp(
				fsmContext.appConfig.isRtspTrace());
		}
		else
			if (event.getKey().compareTo("rtspms.ipc.session.topic.trace") == 0)
			{
				// This tracer is the one attached to the buffered sender during activation.
				fsmContext.sessionTopicTracer.setIpcTrace(
					fsmContext.appConfig.isIpcSessionTopicTrace());
			}
		
		return null;
	}
}
