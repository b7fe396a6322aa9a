/*
 * Has the session pool process RTP work, then returns the idle transition when no session is
 * active and null otherwise. For example, a count of 0 gives idleTransition and a count of 1 gives
 * null.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

class OnRtpEventAction extends FsmGenericAction<Object>
{
	private RtspMediaServerFsmContext fsmContext = null;
	
	/**
	 * Stays null when the one-argument constructor is used, so this action returns null until a
	 * transition is set.
	 */
	private FsmTransition idleTransition = null;
	
	public OnRtpEventAction(RtspMediaServerFsmContext fsmContext)
	{
		this(fsmContext, null);
	}
	
	public OnRtpEventAction(
		RtspMediaServerFsmContext fsmContext,
		FsmTransition idleTransition)
	{
		this.fsmContext = fsmContext;
		this.idleTransition = idleTransition;
	}
	
	/**
	 * Replaces the transition returned when the pool has no active sessions.
	 */
	public void setLastIdleTransition(FsmTransition idleTransition)
	{
		this.idleTransition = idleTransition;
	}
	
	public FsmTransition execute(Object argument)
	{
		fsmContext.rtspSessionPool.processRtp();
		
		return (fsmContext.rtspSessionPool.getActiveSessionCount() > 0) ?
			null : idleTransition;
	}
}
