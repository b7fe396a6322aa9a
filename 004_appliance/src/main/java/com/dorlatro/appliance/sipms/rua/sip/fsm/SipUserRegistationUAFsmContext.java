package com.dorlatro.appliance.sipms.rua.sip.fsm;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.fsm.FsmContext;

import javax.sip.message.Request;

class SipUserRegistationUAFsmContext extends FsmContext<SipUserRegistationUAFsm>
{
	public SipRegistrationUAContext ruaContext;
	public SipAoRBinding aorBinding;
	public String callId;
	public long cSeq;
	public long expiresMs;
	public long backoffMs;
	public Request registerRequest;

	public SipUserRegistationUAFsmContext(SipUserRegistationUAFsm fsm)
	{
		super(fsm);
	}
}
