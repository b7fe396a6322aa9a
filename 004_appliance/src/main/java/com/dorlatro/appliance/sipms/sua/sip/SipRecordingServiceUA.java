/*
 * Turns each SIP stack callback and each RTP signal into an FsmEvent with its own fixed numeric
 * code and passes it to one recording state machine, built per call in the constructor. The
 * machine holds all per-call state and decides what each event means; this class only picks the
 * code and attaches the event object. endProcessing sends a teardown event, and
 * isProcessingComplete asks the machine whether it has finished.
 */
package com.dorlatro.appliance.sipms.sua.sip;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.sip.fsm.SipRecordingServiceUAFsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.protocol.rtp.RtpException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class SipRecordingServiceUA extends SipServiceUA
{
	private SipRecordingServiceUAFsm fsm;	
	
	public SipRecordingServiceUA(SipServiceUAContext suaContext,
			String         callId)
	{
		super(suaContext);
		// The state machine gets the shared UA context and the call id; every method below sends
		// its events to this one instance.
		this.fsm = new SipRecordingServiceUAFsm(suaContext, callId);
	}

	public void processRequest(RequestEvent event)
	{
		this.fsm.processEvent(new FsmEvent(1026, event));
	}
	
	public void processResponse(ResponseEvent event)
	{
		this.fsm.processEvent(new FsmEvent(1027, event));
	}
	
	public void processTransactionTerminated(TransactionTerminatedEvent event)
	{
		this.fsm.processEvent(new FsmEvent(1028, event));
	}
	public void processDialogTerminated(DialogTerminatedEvent event)
	{
		this.fsm.processEvent(new FsmEvent(1029, event));
	}

	public void processTimeout(TimeoutEvent event)
	{
		this.fsm.processEvent(new FsmEvent(1030, event));
	}

	public void processIOException(IOExceptionEvent event)
	{
		this.fsm.processEvent(new FsmEvent(1031, event));
	}
	
	/**
	 * Carries no event object; the code alone tells the machine that RTP processing is due.
	 */
	public void processRtp() throws RtpException
	{
		this.fsm.processEvent(new FsmEvent(1032));
	}
	
	/**
	 * Lets a caller force teardown outside of any SIP message, with its own event code.
	 */
	public void endProcessing()
	{
		this.fsm.processEvent(new FsmEvent(1025));
	}
	
	public boolean isProcessingComplete()
	{
		return fsm.isProcessingComplete();
	}
}
