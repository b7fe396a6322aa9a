/*
 * Handles each NIO timer event. It reads from the RTP pipe, whose listener is the session manager,
 * then returns idleTransition once no session is active.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnNioEventAction
	extends FsmGenericAction<Object>
{
private static Logger logger = LoggerFactory.getLogger(OnNioEventAction.class);

private VrpMediaServerFsmContext fsmContext;
/**
 * Transition returned when no session is active. It is null unless the two-argument constructor or
 * the setter supplied one.
 */
private FsmTransition idleTransition;



	public OnNioEventAction(VrpMediaServerFsmContext inFsmContext)
	{
		this(inFsmContext,null);
	}

	public OnNioEventAction(VrpMediaServerFsmContext inFsmContext,FsmTransition inIdleTransition)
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
		try {
			fsmContext.rtpPacketPipe.read();
		}
		catch (IOException e) {
			LogUtility.error(logger,fsmContext.rtpPacketPipe.getLocalSocketAddress().toString(),
					"Problem reading from RTP channel",e);
		}
		int activeCnt = fsmContext.vrpSessionManager.getActiveSessionCount();
		// At zero or fewer active sessions the idle transition is returned; otherwise the result
		// is null.
		return (activeCnt <= 0) ? idleTransition : null;
	}
}
