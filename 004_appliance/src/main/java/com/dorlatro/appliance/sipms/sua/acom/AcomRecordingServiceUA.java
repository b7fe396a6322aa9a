/*
 * Adapts an Acom recording session to the SIP listener callbacks. Each SIP callback, each RTP poll
 * and the end request becomes an FsmEvent tagged with one of the FSM's event IDs and goes to a
 * single AcomRecordingServiceUAFsm, which decides what to do from its current state. The FSM is
 * built in the constructor with the shared SUA context and the dialog's Call-ID. Completion is
 * asked of the FSM, so the caller can poll isProcessingComplete after endProcessing or a BYE to
 * learn when the FSM has reached its final state.
 */
package com.dorlatro.appliance.sipms.sua.acom;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.acom.fsm.AcomRecordingServiceUAFsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.protocol.rtp.RtpException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/** This class implements the Acom recording service UA */
public class AcomRecordingServiceUA extends SipServiceUA {

	/** SUA FSM */
	private AcomRecordingServiceUAFsm		fsm;
	
	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processRequest(javax.sip.RequestEvent)
	 */
	@Override
	public void processRequest(RequestEvent requestEvent) {
		// The RequestEvent is carried as the event argument; the FSM's states cast it back and
		// branch on the SIP method.
		fsm.processEvent(new FsmEvent<RequestEvent>(AcomRecordingServiceUAFsm.SIP_REQUEST_EVENT_ID, requestEvent));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processResponse(javax.sip.ResponseEvent)
	 */
	@Override
	public void processResponse(ResponseEvent responseEvent) {
		fsm.processEvent(new FsmEvent<ResponseEvent>(AcomRecordingServiceUAFsm.SIP_RESPONSE_EVENT_ID, responseEvent));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processTransactionTerminated(javax.sip.TransactionTerminatedEvent)
	 */
	@Override
	public void processTransactionTerminated(
			TransactionTerminatedEvent transactionTerminatedEvent) {
		// Transaction-end events are tagged and forwarded; none of the states shown here has a
		// case for this ID, so they get the default branch.
		fsm.processEvent(new FsmEvent<TransactionTerminatedEvent>(AcomRecordingServiceUAFsm.SIP_TX_END_EVENT_ID, transactionTerminatedEvent));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processDialogTerminated(javax.sip.DialogTerminatedEvent)
	 */
	@Override
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		// Dialog-end events are forwarded the same way; the shown states also route this ID to
		// their default branch.
		fsm.processEvent(new FsmEvent<DialogTerminatedEvent>(AcomRecordingServiceUAFsm.SIP_DLG_END_EVENT_ID, dialogTerminatedEvent));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processTimeout(javax.sip.TimeoutEvent)
	 */
	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
		fsm.processEvent(new FsmEvent<TimeoutEvent>(AcomRecordingServiceUAFsm.SIP_TIMEOUT_EVENT_ID, timeoutEvent));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processIOException(javax.sip.IOExceptionEvent)
	 */
	@Override
	public void processIOException(IOExceptionEvent exceptionEvent) {
		fsm.processEvent(new FsmEvent<IOExceptionEvent>(AcomRecordingServiceUAFsm.SIP_IOEXCEPTION_EVENT_ID, exceptionEvent));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processRtp()
	 */
	@Override
	public void processRtp()
		throws RtpException {
		// This event has no argument; only the ACTIVE state maps it to an action, so RTP polls
		// before the call is active are ignored.
		fsm.processEvent(new FsmEvent<Object>(AcomRecordingServiceUAFsm.RTP_EVENT_ID));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#endProcessing()
	 */
	@Override
	public void endProcessing() {
		// END_PROCESSING leads from INVITING or ACTIVE to the end-processing cleanup followed by a
		// move to FINAL.
		fsm.processEvent(new FsmEvent<Object>(AcomRecordingServiceUAFsm.END_PROCESSING_EVENT_ID));
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#isProcessingComplete()
	 */
	@Override
	public boolean isProcessingComplete() {
		// The FSM reports completion by checking whether it is in the FINAL state.
		return fsm.isProcessingComplete();
	}
	
	/** Constructor
	 * 
	 * @param suaContext	SUA context
	 * @param sipCallId		SIP dialog Call-ID
	 * */
	public AcomRecordingServiceUA(SipServiceUAContext	suaContext, String sipCallId) {
		// The base class stores the context before the FSM is built, so both hold the same
		// context.
		super(suaContext);
		// The FSM keeps the Call-ID and uses it as the log key for everything it logs.
		fsm = new AcomRecordingServiceUAFsm(suaContext, sipCallId);
	}

}
