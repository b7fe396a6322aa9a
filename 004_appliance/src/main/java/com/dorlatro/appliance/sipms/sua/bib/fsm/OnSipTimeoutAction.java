/*
 * Handles a SIP transaction timeout for one call of the session. It takes the Call-ID from the
 * request of the server or client transaction, removes that call's UAS from the shared uasMap, and
 * stops its RTP streams at the time returned by the flush. It then routes all media messages the
 * sequencer holds and lets the UAS process the timeout. When the map is empty afterwards it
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

import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipTimeoutAction extends FsmGenericAction<TimeoutEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipTimeoutAction.class);
	
	private BibServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private BibServiceUAFsmActionUtility fsmActionUtility;
	
	/**
	 * Returned once the last UAS is removed. It stays null after the two-argument constructor
	 * until setDoneTransition is called.
	 */
	protected FsmTransition doneTransition;
	
	public OnSipTimeoutAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility) {
		this(fsmContext, fsmActionUtility, null);
	}
	
	public OnSipTimeoutAction(BibServiceUAFsmContext fsmContext, 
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
	public FsmTransition execute(TimeoutEvent event) {
		Transaction txn = null;
		
		// The event says which side timed out, and only that transaction is read.
		if (event.isServerTransaction()) {
			txn = event.getServerTransaction();
		} else {
			txn = event.getClientTransaction();
		}
		
		Request sipRequest = txn.getRequest();
		
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);
		
		// Without a Call-ID no UAS can be found, so the timeout is logged with the transaction's
		// branch id and dropped.
		if (callId == null) {
			LogUtility.warn(logger, this.fsmContext.sessionId, 
					"Ignoring SIP timeout, 'Call-ID' not present in request for transaction:" + txn.getBranchId());
			return null;
		}

		BibSipUAS sipUas = this.fsmContext.uasMap.remove(callId);
		
		// The flush's return value is used as the one end time given to every stream of the
		// timed-out call.
		long streamEndTime = this.fsmActionUtility.flushRtpAvpStreams();
		
		Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();
		for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {
			rtpAvpStream.stop(streamEndTime);
		}
		
		// getAll routes everything the sequencer still holds before the UAS handles the timeout.
		List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();
		for (MediaIpcMessage ipcMsg : ipcMsgList) {
			this.fsmContext.suaContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		}

		sipUas.processTimeout(event);
		
		// Only a removal that empties the map yields doneTransition. Otherwise the remaining calls
		// continue and the sequencer is updated for them.
		if (this.fsmContext.uasMap.isEmpty()) {
			return this.doneTransition;
		}
		
		this.fsmActionUtility.updateMediaIpcMessageSequencer();
		
		return null;
	}

	@Override
	public FsmTransition onThrowable(Throwable t, TimeoutEvent event) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return null;
	}
	
}
