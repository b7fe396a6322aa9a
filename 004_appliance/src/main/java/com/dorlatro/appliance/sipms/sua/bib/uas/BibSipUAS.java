/*
 * Adapts the JAIN SIP listener callbacks for one call into events for BibSipUASFsm. Each callback
 * wraps the event it receives in an FsmEvent tagged with a matching event id and passes it to the
 * machine's processEvent, so the machine's current state decides all call handling. The query
 * methods only read the machine's state and its media streams. endProcessing injects an event with
 * no argument, so the call can be torn down from outside the SIP stack.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.fsm.BibSipUASFsm;
import com.dorlatro.fsm.FsmEvent;

import java.util.Vector;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class BibSipUAS implements SipListener {

	private BibSipUASFsm fsm;


	/**
	 * One machine is built per call id, and it keeps this SipServiceUAContext in the context that
	 * every one of its actions reads.
	 */
	public BibSipUAS(SipServiceUAContext suaContext, String callId) {
		fsm = new BibSipUASFsm(suaContext, callId);
	}

	public Vector<RtpAvpStream> getRtpAvpStreams() {
		return fsm.getRtpAvpStreams();
	}


	// ------- Process SIP event methods

	@Override
	public void processRequest(RequestEvent requestEvent) {
		fsm.processEvent(new FsmEvent<RequestEvent>(
				BibSipUASFsm.SIP_REQUEST_EVENT_ID,
				requestEvent));
	}

	@Override
	public void processResponse(ResponseEvent responseEvent) {
		fsm.processEvent(new FsmEvent<ResponseEvent>(
				BibSipUASFsm.SIP_RESPONSE_EVENT_ID,
				responseEvent));
	}

	@Override
	public void processTransactionTerminated(
			TransactionTerminatedEvent transactionTerminatedEvent) {
		fsm.processEvent(new FsmEvent<TransactionTerminatedEvent>(
				BibSipUASFsm.SIP_TX_END_EVENT_ID,
				transactionTerminatedEvent));
	}

	@Override
	public void processDialogTerminated(
			DialogTerminatedEvent dialogTerminatedEvent) {
		fsm.processEvent(new FsmEvent<DialogTerminatedEvent>(
				BibSipUASFsm.SIP_DLG_END_EVENT_ID,
				dialogTerminatedEvent));
	}

	@Override
	public void processTimeout(
			TimeoutEvent timeoutEvent) {
		fsm.processEvent(new FsmEvent<TimeoutEvent>(
				BibSipUASFsm.SIP_TIMEOUT_EVENT_ID,
				timeoutEvent));
	}

	@Override
	public void processIOException(
			IOExceptionEvent ioExceptionEvent) {
		fsm.processEvent(new FsmEvent<IOExceptionEvent>(
				BibSipUASFsm.SIP_IOEXCEPTION_EVENT_ID,
				ioExceptionEvent));
	}


	// ------- Other helper methods

	public boolean isActive() {
		return fsm.isActive();
	}

	/**
	 * The event carries no argument; in INVITING or ACTIVE it runs the same teardown as a timeout
	 * or an I/O failure.
	 */
	public void endProcessing() {
		fsm.processEvent(new FsmEvent<Void>(BibSipUASFsm.END_PROCESSING_EVENT_ID));
	}

	public boolean isProcessingComplete() {
		return fsm.isProcessingComplete();
	}
}
