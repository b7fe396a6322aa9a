/*
 * Holds the per-session state shared by the recording FSM and its actions. The FSM constructor
 * sets suaContext, sipHeaders, sipToTag, lastSipInfoSeqNo and sessionId. The other reference
 * fields start as null.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.ipc.sip.SipTelephoneEventIpcStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.metadata.SessionMetaData;

import java.util.List;
import java.util.Vector;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.Header;

class SipRecordingServiceUAFsmContext extends
		FsmContext<SipRecordingServiceUAFsm> {
	public SipServiceUAContext suaContext;
	public List<Header> sipHeaders;
	public String sipToTag;
	public Dialog sipDialog;
	public SessionDescription offerSd;
	public SessionDescription answerSd;
	/**
	 * ReleaseRtpPortsAction releases these ports only when rtpAvpStreamVector is null.
	 */
	public SessionDescription portsSd;
	public long lastSipInfoSeqNo;
	/**
	 * Null means no streams. ReadRtpAction then does nothing, and ReleaseRtpPortsAction falls back
	 * to portsSd.
	 */
	public Vector<RtpAvpStream> rtpAvpStreamVector;
	public SipTelephoneEventIpcStream sipEventStream;
	public MediaIpcMessageSequencer mediaMessageSequencer;
	public SessionMetaData sessionMetaData;
	public String sessionId;

	public SipRecordingServiceUAFsmContext(SipRecordingServiceUAFsm fsm) {
		super(fsm);
	}
}
