/*
 * Routes every event of one recording call into a single IssiRecordingServiceUAFsm. Each SIP
 * listener callback, the RTP read trigger and the end request are wrapped in an FsmEvent that
 * carries a distinct id. SIP callbacks also pass the JAIN-SIP event as the argument. The machine's
 * current state picks the action, so this class keeps no call state of its own. Whether processing
 * is complete is asked of the machine, which answers true only while it sits in its final state.
 */
package com.dorlatro.appliance.sipms.sua.issi;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.issi.fsm.IssiRecordingServiceUAFsm;
import com.dorlatro.appliance.sipms.sua.sip.SipRecordingServiceUA;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.protocol.rtp.RtpException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class IssiRecordingServiceUA extends SipRecordingServiceUA
{
	/**
	 * Built once per call in the constructor from the same context and call id given to the
	 * superclass; every method below delegates to it.
	 */
	private IssiRecordingServiceUAFsm fsm;
	
	public IssiRecordingServiceUA(SipServiceUAContext suaContext, String callId)
	{
		super(suaContext,callId);
		
		fsm = new IssiRecordingServiceUAFsm(suaContext,callId);
	}

	@Override
	public void processRequest(RequestEvent event)
	{
		fsm.processEvent(new FsmEvent<RequestEvent>(IssiRecordingServiceUAFsm.SIP_REQUEST_EVENT_ID,event));
	}

	@Override
	public void processResponse(ResponseEvent event)
	{
		fsm.processEvent(new FsmEvent<ResponseEvent>(IssiRecordingServiceUAFsm.SIP_RESPONSE_EVENT_ID,event));
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event)
	{
		fsm.processEvent(new FsmEvent<TransactionTerminatedEvent>(IssiRecordingServiceUAFsm.SIP_TX_END_EVENT_ID,event));
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event)
	{
		fsm.processEvent(new FsmEvent<DialogTerminatedEvent>(IssiRecordingServiceUAFsm.SIP_DLG_END_EVENT_ID,event));
	}

	@Override
	public void processTimeout(TimeoutEvent event)
	{
		fsm.processEvent(new FsmEvent<TimeoutEvent>(IssiRecordingServiceUAFsm.SIP_TIMEOUT_EVENT_ID,event));
	}

	@Override
	public void processIOException(IOExceptionEvent event)
	{
		fsm.processEvent(new FsmEvent<IOExceptionEvent>(IssiRecordingServiceUAFsm.SIP_IOEXCEPTION_EVENT_ID,event));
	}

	@Override
	public void processRtp() throws RtpException
	{
		// Carries no argument; InvitingState returns no action for RTP_EVENT_ID, while ActiveState
		// answers it with its ReadRtpAction.
		fsm.processEvent(new FsmEvent<Object>(IssiRecordingServiceUAFsm.RTP_EVENT_ID));
	}

	@Override
	public void endProcessing()
	{
		fsm.processEvent(new FsmEvent<Object>(IssiRecordingServiceUAFsm.END_PROCESSING_EVENT_ID));
	}

	@Override
	public boolean isProcessingComplete()
	{
		return fsm.isProcessingComplete();
	}
}
