/*
 * Registration user agent for ISSI AoR bindings. Each SIP listener callback and each check or
 * remove request is wrapped in an FsmEvent, with its own numeric id, and fed to one
 * IssiUserRegistationUAFsm. That event carries either the original SIP event or a force flag.
 * Call-ID and state queries are answered directly by the same state machine.
 */
package com.dorlatro.appliance.sipms.rua.issi;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.api.rmm.jmx.SipAoRBindingType;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.rua.issi.fsm.IssiUserRegistationUAFsm;
import com.dorlatro.fsm.FsmEvent;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

public class IssiUserRegistrationUA 
extends SipRegistrationUA {
	/**
	 * Created once in the constructor; every callback and query on this object goes through it.
	 */
	private IssiUserRegistationUAFsm fsm;

	public IssiUserRegistrationUA(SipRegistrationUAContext ruaContext, 
			SipAoRBinding aorBinding) {
		super(ruaContext, aorBinding);

		// Throws unless the binding type is P25_ISSI_USER or P25_ISSI_GROUP; the superclass
		// constructor has already run by then.
		if (aorBinding.getType() != SipAoRBindingType.P25_ISSI_USER && 
			(aorBinding.getType() != SipAoRBindingType.P25_ISSI_GROUP)) {
			throw new IllegalArgumentException("Unsupported AoR binding type: " + aorBinding.getType());
		}

		fsm = new IssiUserRegistationUAFsm(ruaContext, aorBinding);
	}

	@Override
	public void processRequest(RequestEvent event) {
		// Each callback uses a distinct event id, so the state machine can tell the payload's
		// event type apart by id alone.
		fsm.processEvent(new FsmEvent(1025, event));
	}

	@Override
	public void processResponse(ResponseEvent event) {
		fsm.processEvent(new FsmEvent(1026, event));
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
		fsm.processEvent(new FsmEvent(1027, event));  
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
		fsm.processEvent(new FsmEvent(1028, event));    
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		fsm.processEvent(new FsmEvent(1029, event));
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		fsm.processEvent(new FsmEvent(1030, event)); 
	}

	@Override
	public String getCallId() {
		return fsm.getCallId();
	}

	@Override
	public void checkBinding() {
		// The inherited no-argument form always sends a non-forced check; the boolean becomes the
		// event payload.
		checkBinding(false);
	}

	public void checkBinding(boolean forceCheck) {
		// The force flag travels as the event data, leaving the state machine to decide whether to
		// act on it.
		fsm.processEvent(new FsmEvent(1031, forceCheck)); 
	}

	@Override
	public void removeBinding() {
		// The inherited form always requests a non-forced removal.
		removeBinding(false);
	}

	public void removeBinding(boolean forceRemove) {
		fsm.processEvent(new FsmEvent(1032, forceRemove)); 
	}

	@Override
	public boolean isBindingRemoved() {
		return fsm.isBindingRemoved();
	}

	public boolean isCheckingBinding() {
		return fsm.isCheckingBinding();
	}

	public boolean isRemovingBinding() {
		return fsm.isRemovingBinding();
	}
}
