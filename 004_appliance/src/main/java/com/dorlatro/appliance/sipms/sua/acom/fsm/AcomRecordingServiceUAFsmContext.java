package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.appliance.sipms.rtp.RtpAudioPacketPipe;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.acom.sm.AcomSessionManager;
import com.dorlatro.fsm.FsmContext;

import java.util.List;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.Header;

/** Defines the FSM context.  This class is package scoped so that contained classes within the package can access fields. */
class AcomRecordingServiceUAFsmContext extends FsmContext<AcomRecordingServiceUAFsm> {

	/** SUA context */
	public SipServiceUAContext		suaContext;
	
	/** SIP call ID */
	public String					sipCallId;
	
	/** SIP headers */
	public List<Header>				sipHeaders;
	
	/** SIP To tag */
	public String					sipToTag;
	
	/** SIP dialog */
	public Dialog					sipDialog;
	
	/** SDP offer */
	public SessionDescription		offerSd;
	
	/** SDP answer */
	public SessionDescription		answerSd;
	
	/** SDP ports */
	public SessionDescription		portsSd;
	
	/** Last sip info sequence number to ensure they get processed sequentially */
	public long						lastSipInfoSeqNo;

	/** RTP packet pipe */
	public RtpAudioPacketPipe		rtpPacketPipe;

	/** Session manager */
	public AcomSessionManager		sessionManager;

	/** Constructor */
	public AcomRecordingServiceUAFsmContext(AcomRecordingServiceUAFsm supervisor) {
		// The FSM passes itself from its field initializer, so every field here is still unset
		// until the FSM constructor fills them in.
		super(supervisor);
	}
	
}
