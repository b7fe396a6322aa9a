package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.protocol.sip.siprec.orm.SiprecRecordingSession;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.Header;

/**
 * SIPrec Recording Service UA FSM context
 */
class SiprecRSServiceUAFsmContext extends FsmContext<SiprecRSServiceUAFsm> {
	
	/**
	 * The FSM constructor sets suaContext, sipHeaders, sipToTag, siprecRsSessionId and
	 * mediaMessageSequencerMap. The other public fields start null.
	 */
	public SiprecRSServiceUAFsmContext(SiprecRSServiceUAFsm fsm) {
		super(fsm);
	}
	
	/** SIP Service UA context */
	public SipServiceUAContext suaContext;
	
	/** List of SIP headers to apply during INVITE initiated response exchange */
	public List<Header> sipHeaders;
	
	/** SIP To tag to apply to egress messages from server side */
	public String sipToTag;
	
	/** SIP Dialog object for server transaction */
	public Dialog sipDialog;
	
	/** Offer session description */
	public SessionDescription offerSd;
	
	/** Answer session description */
	public SessionDescription answerSd;
	
	/** Vector of RTP AVP streams for RTP receive processing */
	public Vector<RtpAvpStream> rtpAvpStreamVector;
	
	/** Map of media sequencers */
	public Map<String, MediaIpcMessageSequencer> mediaMessageSequencerMap;
	
	/** SIPrec Recording Session object built during parsing of the metadata */
	public SiprecRecordingSession siprecRs;
	
	/** SIPrec Recording Session identifier (Call Id) */
	public String siprecRsSessionId;
}
