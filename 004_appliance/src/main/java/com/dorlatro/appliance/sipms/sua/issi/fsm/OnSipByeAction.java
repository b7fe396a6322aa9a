/*
 * Handles a SIP BYE by replying 200 OK on the request's server transaction with the call's To tag
 * and extra headers. It then runs EndProcessingAction with reason NORMAL to end the dialog, close
 * the RTP pipe and end the session, and returns the pass transition. Any throwable is logged and
 * yields the fail transition; in the active state both lead to FINAL.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipByeAction extends FsmPassFailAction<RequestEvent>
{
	private static Logger logger = LoggerFactory.getLogger(OnSipByeAction.class);
	
	private IssiRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipByeAction(IssiRecordingServiceUAFsmContext fsmContext)
	{
		this(fsmContext,null,null);
	}
	
	public OnSipByeAction(IssiRecordingServiceUAFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition)
	{
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		
		this.suaContext = this.fsmContext.suaContext;
	}
	
	public FsmTransition execute(RequestEvent event)
	{
		// The SIP BYE...
		ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		// With no server transaction found, no reply is sent, yet teardown still runs.
		if ( sipServerTxn != null )
			this.suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, this.fsmContext.sipToTag, this.fsmContext.sipHeaders);
		
		EndProcessingAction endAction = new EndProcessingAction(this.fsmContext);
		endAction.setEndReason(SessionEndReason.NORMAL);
		endAction.execute();
		
		return pass(event);
	}
	
	public FsmTransition onThrowable(Throwable t,RequestEvent event)
	{
		LogUtility.error(logger,this.fsmContext.sipCallId,"Unexpected",t);
		return fail(event);
	}
}
