/*
 * Holds the per-call state of one SIPrec recording session UA, shared by its state machine and the
 * actions that machine creates; the machine builds it, passing itself, then fills in the service
 * context, extra headers, a generated To tag, the call id and two empty maps.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.siprec.sm.SiprecSessionManager;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.Header;

class SiprecRSServiceUAFsmContext
	extends FsmContext<SiprecRSServiceUAFsm>
{
	/* This variable is for the sub class of SuaContext. */
	public SipServiceUAContext suaContext; 

	public List<Header> sipHeaders;
	public String sipToTag;
	public String sipCallId;
	public Dialog sipDialog;
	public SessionDescription offerSd;
	public SessionDescription answerSd;
	public SiprecSessionManager sessionManager;
	/**
	 * Left null by the machine's constructor, unlike the two maps below, so readers must allow for
	 * null.
	 */
	public Vector<RtpPacketPipe> rtpPipeVector;
	public Map<String, RtpPacketBroker> rtpBrokerMap;
	public Map<String, AudioMediaFormat> audioMediaFormatMap;
	
    public SiprecRSServiceUAFsmContext(SiprecRSServiceUAFsm fsm)
    {
        // Binds this context to its owning machine; every field stays null until assigned.
        super(fsm);
    }
}
