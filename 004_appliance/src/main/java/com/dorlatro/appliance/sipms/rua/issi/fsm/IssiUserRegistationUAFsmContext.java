/*
 * Holds the mutable state shared by every state and action of one registration FSM; its public
 * fields are read and written directly, for instance cSeq and expiresMs by AddBindingAction.
 */
package com.dorlatro.appliance.sipms.rua.issi.fsm;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.fsm.FsmContext;

import javax.sip.message.Request;

class IssiUserRegistationUAFsmContext extends FsmContext<IssiUserRegistationUAFsm> {
	public IssiUserRegistationUAFsmContext(IssiUserRegistationUAFsm fsm) {
		super(fsm);
	}

	public SipRegistrationUAContext ruaContext;
	public SipAoRBinding aorBinding;
	public String callId;
	public long cSeq;
	public long expiresMs;
	public long backoffMs;
	
	public Request registerRequest;
	

}
