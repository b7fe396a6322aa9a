/*
 * Tears down one call in a fixed order: it ends the SIP dialog with the call's extra headers,
 * reads the RTP packet pipe once and closes it, then tells the session manager the session ended
 * with the chosen reason. Each step runs only when its context field is non-null, so the action
 * works however far the call got. A failure in the dialog or pipe steps is logged and does not
 * stop later steps. The FSM queues this action before moving to the final state, and the BYE and
 * CANCEL actions call execute directly after setting the reason.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import javax.sip.SipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmBasicAction
{
	private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);
	
	private IssiRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private SessionEndReason endReason;
	
	public EndProcessingAction(IssiRecordingServiceUAFsmContext fsmContext)
	{
		this.fsmContext = fsmContext;
		
		this.suaContext = this.fsmContext.suaContext;
		
		// Default reason when setEndReason is not called, as when the FSM queues this action on an
		// end-processing event.
		this.endReason = SessionEndReason.TERMINATED;
	}
	
	public void setEndReason(SessionEndReason endReason)
	{
		this.endReason = endReason;
	}
	
	public void execute()
	{
		// End SIP dialog...
		if ( this.fsmContext.sipDialog != null )
		{
			try
			{
				this.suaContext.sipHelper.endDialog(this.fsmContext.sipDialog, this.fsmContext.sipHeaders);
			}
			catch (SipException e)
			{
				LogUtility.error(logger,this.fsmContext.sipCallId,"Cannot end SIP dialog",e);
			}
		}
		
		// End RTP service...
		if ( this.fsmContext.rtpPacketPipe != null )
		{
			try
			{
				this.fsmContext.rtpPacketPipe.read();
			}
			catch (IOException e)
			{
				LogUtility.error(logger,this.fsmContext.sipCallId,"Failed to flush RTP service on port " + 
						this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(),e);
			}
			// Runs even when the read failed, so the pipe is still closed after a read error.
			try
			{
				this.fsmContext.rtpPacketPipe.close();
			}
			catch (IOException e)
			{
				LogUtility.error(logger,this.fsmContext.sipCallId,"Failed to close RTP service on port " + 
						this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(),e);
			}
		}
		
		// End session...
		if ( this.fsmContext.sessionManager != null )
			this.fsmContext.sessionManager.endSession(this.endReason);
	}
	
	public FsmTransition onThrowable(Throwable t)
	{
		LogUtility.error(logger,this.fsmContext.sipCallId,"Unexpected",t);
		return null;
	}
}
