/*
 * Bridges the SIP stack's listener callbacks into the FSM without handling any SIP logic itself.
 * Each of the six callbacks wraps its event in an FsmEvent with its own numeric code, 1030 to
 * 1035, and passes it to processEvent on the context's FSM.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.fsm.FsmEvent;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * Listener of SIP Stack events.
 * <p>
 * Forwards SIP Stack events to the FSM for processing.  SIP Stack callback methods run on SIP Stack threads.
 */
class SipEventListener implements SipListener {

	/**
	 * The FSM is read from this context on every callback. It must be a SipMediaServerFsm by the
	 * time events arrive, or the cast throws ClassCastException.
	 */
	private SipMediaServerFsmContext fsmContext;

	public SipEventListener(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	/**
	 * The SIP event itself travels as the FsmEvent payload, and only the code differs between the
	 * callbacks.
	 */
	@Override
	public void processRequest(RequestEvent event) {
		((SipMediaServerFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1030, event));
	}
    
	@Override
	public void processResponse(ResponseEvent event) {
		((SipMediaServerFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1031, event));
	}
    
	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
		((SipMediaServerFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1032, event));
	}
    
	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
		((SipMediaServerFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1033, event));
	}
    
	@Override
	public void processTimeout(TimeoutEvent event) {
		((SipMediaServerFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1034, event));
	}
    
	@Override
	public void processIOException(IOExceptionEvent event) {
		((SipMediaServerFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1035, event));
	}
}
