/*
 * Asks the RTSP session pool to terminate its idle sessions. There is no null check here, so the
 * pool must already exist, meaning activation has reached pool creation.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndIdleRtspSessionsAction extends FsmBasicAction
{
	private static Logger logger = LoggerFactory
		.getLogger(EndIdleRtspSessionsAction.class);
		
	private RtspMediaServerFsmContext fsmContext = null;
	
	public EndIdleRtspSessionsAction(RtspMediaServerFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute()
	{
		fsmContext.rtspSessionPool.terminateIdleSessions();
	}
	
	/**
	 * Logs the throwable and returns null in place of a transition.
	 */
	public FsmTransition onThrowable(Throwable t)
	{
		logger.error("Unexpected", t);
		return null;
	}
}
