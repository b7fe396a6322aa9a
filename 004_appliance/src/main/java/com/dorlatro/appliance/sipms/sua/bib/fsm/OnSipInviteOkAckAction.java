/*
 * Completes call setup when the ACK arrives. It takes the call's UAS from uasMap, lets it process
 * the ACK, and starts its RTP streams. The start time comes from the stream flush, or from the
 * session start time when the flush returns zero or less. After the streams start it calls
 * updateMediaIpcMessageSequencer and returns pass. The overridden fail passes the held UAS's
 * streams to stopRtpAvpStream with the same start time. A UAS that completed while processing the
 * ACK is removed and cleared first, so fail skips that step.
 */
package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.Vector;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInviteOkAckAction extends FsmPassFailAction<RequestEvent> {

	private static Logger logger = LoggerFactory.getLogger(OnSipInviteOkAckAction.class);
	
	private BibServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private BibServiceUAFsmActionUtility fsmActionUtility;
	
	/**
	 * execute sets these two fields and fail reads them. fail runs either from execute or from
	 * onThrowable. The fields are kept between events rather than reset.
	 */
	private BibSipUAS sipUas;
	private long streamStartTime;
	
	public OnSipInviteOkAckAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility) {
		this(fsmContext, fsmActionUtility, null, null);
	}
	
	public OnSipInviteOkAckAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility,
			FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		this.fsmActionUtility = fsmActionUtility;
		
		this.sipUas = null;
		this.streamStartTime = 0;
	}
	
	@Override
	protected FsmTransition fail(RequestEvent event) {
		
		if (this.sipUas == null) {
			return super.fail(event);
		}
		
		if (this.sipUas != null) {
			Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();
			this.fsmActionUtility.stopRtpAvpStream(rtpAvpStreamVector, this.streamStartTime);
		}
		
		return super.fail(event);
	}
	
	@Override
	public FsmTransition execute(RequestEvent event) {
		Request sipRequest = event.getRequest();
	
		String callId = this.suaContext.sipHelper.getCallId(sipRequest);
		
		this.streamStartTime = this.fsmActionUtility.flushRtpAvpStreams();
		// For example, a flush returning 0 makes the session start time the stream start time.
		if (this.streamStartTime <= 0) {
			this.streamStartTime = this.fsmContext.sessionStartTime;
		}
		
		this.sipUas = this.fsmContext.uasMap.get(callId);
		
		this.sipUas.processRequest(event);

		if (this.sipUas.isProcessingComplete()) {
			this.fsmContext.uasMap.remove(callId);
			// The field is cleared before fail so that fail does not pass the streams of an
			// already finished UAS to stopRtpAvpStream.
			this.sipUas = null;
			return fail(event);
		}
		
		Vector<RtpAvpStream> rtpAvpStreamVector = this.sipUas.getRtpAvpStreams();
		
		try {
			this.fsmActionUtility.startRtpAvpStream(rtpAvpStreamVector, this.streamStartTime);
		} catch (IOException e) {
			LogUtility.error(logger, this.fsmContext.sessionId, "Cannot start RTP processing", e);
			// The UAS stays in uasMap here. fail passes its streams to stopRtpAvpStream with the
			// start time computed above.
			return fail(event);
		}

		this.fsmActionUtility.updateMediaIpcMessageSequencer();
		
		return pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return fail(event);
	}

}
