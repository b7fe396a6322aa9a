/*
 * Adapts SIP listener callbacks for a recording user agent to a state machine. Each callback wraps
 * its event in an FsmEvent with its own numeric code and hands it to ED137RecordingServiceUAFsm,
 * which holds the call's state. endProcessing sends a code with no payload, and completion is read
 * back from the machine. RTP processing does nothing here.
 */
package com.dorlatro.appliance.sipms.sua.ed137;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.ed137.fsm.ED137RecordingServiceUAFsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.protocol.rtp.RtpException;

import java.net.InetSocketAddress;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class ED137RecordingServiceUA extends SipServiceUA {
	private ED137RecordingServiceUAFsm fsm;

	public ED137RecordingServiceUA(SipServiceUAContext suaContext, String callId, InetSocketAddress rtspSocketAddress) {
		super(suaContext);
		// One machine is created per instance from the call id and RTSP socket address, so each
		// instance drives a single call.
		this.fsm = new ED137RecordingServiceUAFsm(suaContext, callId, rtspSocketAddress);
	}
	
	@Override
	public void processRequest(RequestEvent event) {		
		// Each listener callback uses a distinct code, which lets the machine tell requests,
		// responses, terminations, timeouts and I/O errors apart.
		this.fsm.processEvent(new FsmEvent(1026, event));
	}

	@Override
	public void processResponse(ResponseEvent event) {		
		this.fsm.processEvent(new FsmEvent(1027, event));
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {		
		this.fsm.processEvent(new FsmEvent(1028, event));
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {		
		this.fsm.processEvent(new FsmEvent(1029, event));
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		this.fsm.processEvent(new FsmEvent(1030, event));
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		this.fsm.processEvent(new FsmEvent(1031, event));
	}

	@Override
	public void processRtp() throws RtpException {
		// No-op
	}
	
	@Override
	public void endProcessing() {
		// This event carries no SIP payload, unlike those sent by the listener callbacks.
		this.fsm.processEvent(new FsmEvent(1025));
	}

	@Override
	public boolean isProcessingComplete() {		
		// Completion is decided entirely by the state machine; this class keeps no flag of its
		// own.
		return this.fsm.isProcessingComplete();
	}

}
