/*
 * Holds the per-call state that the FSM and each of its actions read and write through public
 * fields.
 */
package com.dorlatro.appliance.sipms.sua.ed137.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmContext;

import java.net.InetSocketAddress;
import java.util.List;

import javax.sip.Dialog;
import javax.sip.header.Header;

class ED137RecordingServiceUAFsmContext extends FsmContext<ED137RecordingServiceUAFsm> {
	public SipServiceUAContext suaContext;
	public InetSocketAddress rtspSocketAddress;
	public List<Header> sipHeaders;
	public String sipToTag;
	/**
	 * Null until OnSipInviteAction reads it from the server transaction; EndProcessingAction does
	 * nothing while it is null.
	 */
	public Dialog sipDialog;
	public String sessionId;
	
	public ED137RecordingServiceUAFsmContext(ED137RecordingServiceUAFsm fsm) {
		super(fsm);
	}
}
