/*
 * Tears down an Acom recording session in a fixed order: end the SIP dialog, read the RTP pipe
 * once more to flush pending audio, close the pipe, then end the session with a reason. Each step
 * is skipped when its resource is null, so it can run before the dialog, pipe or session manager
 * exist, such as an end request while still INVITING. A failure in one step is logged and does not
 * stop the later steps.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import javax.sip.SipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Defines an action to end the active processing of the SUA */
class EndProcessingAction extends FsmBasicAction {

	/** Logger */
	private static Logger					logger		= LoggerFactory.getLogger(EndProcessingAction.class);
	
	/** FSM context */
	private AcomRecordingServiceUAFsmContext	fsmContext;
	
	/** SUA context */
	private SipServiceUAContext				suaContext;
	
	/** End Reason */
	private SessionEndReason				endReason;
	
	/** Constructor
	 * 
	 * @param fsmContext	FSM context
	 */
	public EndProcessingAction(AcomRecordingServiceUAFsmContext fsmContext) {
		super();
		this.fsmContext			= fsmContext;
		this.suaContext			= this.fsmContext.suaContext;
		// TERMINATED is the default; BYE handling sets NORMAL before running the action.
		this.endReason			= SessionEndReason.TERMINATED;
	}
	
	public void setEndReason(SessionEndReason endReason) {
		this.endReason = endReason;
	}
	
	@Override
	public void execute() {
		/* end SIP dialog */
		if (fsmContext.sipDialog != null) {
			try {
				// Uses the same extra headers as the rest of the dialog so the ending request
				// matches earlier messages.
				suaContext.sipHelper.endDialog(fsmContext.sipDialog, fsmContext.sipHeaders);
			}
			catch (SipException ex) {
				LogUtility.error(logger, fsmContext.sipCallId, "Cannot end SIP dialog", ex);
			}
		}
		
		/* flush and close RTP service */
		if (fsmContext.rtpPacketPipe != null) {
			try {
				// A last read before close processes packets still queued in the pipe, so the end
				// of the recording is not lost.
				fsmContext.rtpPacketPipe.read();
			}
			catch (IOException ex) {
				LogUtility.error(logger, fsmContext.sipCallId, "Failed to flush RTP service on port " + fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), ex);
			}
			try {
				fsmContext.rtpPacketPipe.close();
			}
			catch (IOException ex) {
				LogUtility.error(logger, fsmContext.sipCallId, "Failed to close RTP service on port " + fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), ex);
			}
		}
		
		if (fsmContext.sessionManager != null) {
			// The reason passed on here distinguishes a normal BYE from other ends such as a
			// CANCEL or an end request.
			fsmContext.sessionManager.endSession(endReason);
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		// Returns no transition; where this action is queued with an FsmTransitionAction to FINAL,
		// that later step chooses the next state.
		LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
		return null;
	}

}
