/*
 * Handles a SIP I/O failure for one call of the session. It takes the Call-ID from the failing
 * transaction's request or from the dialog, removes that call's UAS from the shared uasMap, and
 * stops the call's RTP streams at the time returned by the flush. It then routes every media
 * message the sequencer still holds and lets the UAS process the event. When no call is left it
 * returns doneTransition; otherwise it calls updateMediaIpcMessageSequencer and returns null.
 */
package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;
import java.util.Vector;

import javax.sip.Dialog;
import javax.sip.IOExceptionEvent;
import javax.sip.Transaction;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipIOExceptionAction extends FsmGenericAction<IOExceptionEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipIOExceptionAction.class);
	
	private BibServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private BibServiceUAFsmActionUtility fsmActionUtility;
	
	/**
	 * Returned once the last UAS is removed. It stays null after the two-argument constructor
	 * until setDoneTransition is called.
	 */
	protected FsmTransition doneTransition;
	
	public OnSipIOExceptionAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility) {
		this(fsmContext, fsmActionUtility, null);
	}
	
	public OnSipIOExceptionAction(BibServiceUAFsmContext fsmContext, 
			BibServiceUAFsmActionUtility fsmActionUtility, FsmTransition doneTransition) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		this.fsmActionUtility = fsmActionUtility;
		
		this.doneTransition = doneTransition;
	}
	
	public void setDoneTransition(FsmTransition doneTransition) {
		this.doneTransition = doneTransition;
	}	
	
	@Override
	public FsmTransition execute(IOExceptionEvent event) {
		// This stays null when the event source is neither a Transaction nor a Dialog, which leads
		// to the warning and early return below.
		String callId = null;
		Object source = event.getSource();
		
		if (source instanceof Transaction) {
			Transaction txn = (Transaction) source;
			
			
			Request sipRequest = txn.getRequest();

			callId = this.suaContext.sipHelper.getCallId(sipRequest);

		} else if (source instanceof Dialog) {
			Dialog sipDialog = (Dialog) source;
			
			callId = this.suaContext.sipHelper.getCallId(sipDialog);
		}
		
		if (callId == null) {
			LogUtility.warn(logger, this.fsmContext.sessionId, "Ignoring SIP IO Exception, 'Call-ID' not available");
			return null;
		}

		BibSipUAS sipUas = this.fsmContext.uasMap.remove(callId);
		
		// The value returned by the flush becomes the single end time passed to every stream of
		// this call.
		long streamEndTime = this.fsmActionUtility.flushRtpAvpStreams();
		
		Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();
		for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {
			rtpAvpStream.stop(streamEndTime);
		}

		// getAll routes everything the sequencer still holds, not only the next window, and this
		// happens before the UAS handles the failure.
		List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
		for (MediaIpcMessage ipcMsg : ipcMsgList) {
			this.fsmContext.suaContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		}
		
		sipUas.processIOException(event);
		
		// Only a removal that empties the map yields doneTransition. Otherwise the remaining calls
		// keep their entries and the sequencer is updated for them.
		if (this.fsmContext.uasMap.isEmpty()) {
			return this.doneTransition;
		}

		this.fsmActionUtility.updateMediaIpcMessageSequencer();
		
		return null;
	}

	@Override
	public FsmTransition onThrowable(Throwable t, IOExceptionEvent event) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return null;
	}
	
}
