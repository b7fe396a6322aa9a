/*
 * Mutable per-call data shared by BibSipUASFsm and its actions: dialog identity and headers, the
 * negotiated session descriptions and the RTP streams opened for them.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmContext;

import java.util.List;
import java.util.Vector;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.header.Header;

public class BibSipUASFsmContext extends FsmContext<BibSipUASFsm> {

	// ------- Dialog attributes and encapsulated objects

	public SipServiceUAContext suaContext;

	public String callId;

	public List<Header> sipHeaders;

	public String sipToTag;

	public Dialog sipDialog;


	// ------- MH attributes

	public SessionDescription offerSd;

	public SessionDescription answerSd;

	/**
	 * Points at whichever description defines the local ports: answerSd when the INVITE carried an
	 * offer, otherwise the generated offerSd.
	 */
	public SessionDescription portsSd;

	public Vector<RtpAvpStream> rtpAvpStreamVector;


	public BibSipUASFsmContext(BibSipUASFsm fsm) {

		super(fsm);
	}
}
