/*
 * Holds the mutable per-call state shared by the FSM and all its actions. The FSM constructor sets
 * suaContext, sipCallId, sipHeaders and sipToTag, and the other fields stay null until set
 * elsewhere. EndProcessingAction checks sipDialog, rtpPacketPipe and sessionManager for null
 * before each teardown step.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.issi.sm.IssiSessionManager;
import com.dorlatro.appliance.sipms.sua.issi.sm.IssiSessionManagerContext;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;

import java.util.List;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.Header;

class IssiRecordingServiceUAFsmContext extends FsmContext<IssiRecordingServiceUAFsm>
{
	public SipServiceUAContext suaContext;
	public String sipCallId;
	public List<Header> sipHeaders;
	public String sipToTag;
	public Dialog sipDialog;
	public SessionDescription offerSd;
	public SessionDescription answerSd;
	public RtpPacketPipe rtpPacketPipe;
	public IssiSessionManagerContext smContext;
	public IssiSessionManager sessionManager;
	
	public IssiRecordingServiceUAFsmContext(IssiRecordingServiceUAFsm fsm)
	{
		super(fsm);
	}
}
