/*
 * On each quiet timer event, tells the session manager to end its quiet sessions, then returns
 * idleTransition once no session is left active, or null otherwise.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;

class OnQuietEventAction
	extends FsmGenericAction<Object>
{
private VrpMediaServerFsmContext fsmContext;
private FsmTransition idleTransition;



	public OnQuietEventAction(VrpMediaServerFsmContext inFsmContext)
	{
		this(inFsmContext,null);
	}

	public OnQuietEventAction(VrpMediaServerFsmContext inFsmContext,FsmTransition inIdleTransition)
	{
		fsmContext = inFsmContext;
		idleTransition = inIdleTransition;
	}

	public void setIdleTransition(FsmTransition inIdleTransition) {
		idleTransition = inIdleTransition;
	}

	@Override
	public FsmTransition execute(Object argument)
	{
		// Sessions are ended before they are counted, so a tick that ends the last session returns
		// the idle transition at once.
		fsmContext.vrpSessionManager.endQuietSessions();
		int activeCnt = fsmContext.vrpSessionManager.getActiveSessionCount();
		return (activeCnt <= 0) ? idleTransition : null;
	}
}
