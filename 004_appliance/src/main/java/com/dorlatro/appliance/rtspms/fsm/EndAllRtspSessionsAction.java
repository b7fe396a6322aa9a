/*
 * Terminates every session in the RTSP session pool. It does nothing when the pool is null, as
 * when activation failed before the pool was created.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndAllRtspSessionsAction extends FsmBasicAction
{
	private static Logger logger = LoggerFactory
		.getLogger(EndAllRtspSessionsAction.class);
		
	private RtspMediaServerFsmContext fsmContext = null;
	
	public EndAllRtspSessionsAction(RtspMediaServerFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute()
	{
		if (fsmContext.rtspSessionPool == null)
			return;
		
		// Returns quietly when no pool exists.
		fsmContext.rtspSessionPool.terminateAllSessions();
	}
	
	/**
	 * Logs the throwable and returns null rather than a transition.
	 */
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected", t);
		return null;
	}
}
