/*
 * Handles the ACK that completes an INVITE on the server side. It takes the SDP answer from the
 * ACK body, or, when the body is empty, accepts one already stored in the shared context. It then
 * builds RTP streams from the stored offer and that answer and opens each stream. The answer and
 * the streams are written back into the context (answerSd, rtpAvpStreamVector) so later actions
 * can use or release them. Every failure goes through fail, which closes the streams and ends the
 * dialog before taking the fail transition.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInviteOkAckAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipInviteOkAckAction.class);

	/**
	 * Shared per-call state; its suaContext supplies the SIP and SDP helpers used below.
	 */
	private BibSipUASFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public OnSipInviteOkAckAction(BibSipUASFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipInviteOkAckAction(BibSipUASFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}
	
	@Override
	protected FsmTransition fail(RequestEvent argument) {
		if (this.fsmContext.rtpAvpStreamVector != null) {
			for (RtpAvpStream rtpAvpStream : this.fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.close();
			}
		}
		try {
			this.suaContext.sipHelper.endDialog(this.fsmContext.sipDialog, this.fsmContext.sipHeaders);
		} catch (SipException e) {
			LogUtility.error(logger, this.fsmContext.callId, "Cannot end SIP dialog", e);
		}
		return super.fail(argument);
	}
	
	@Override
	public FsmTransition execute(RequestEvent event) {		
		// Without a server transaction the action fails before the body is read.
		ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		if (sipServerTxn == null) {
			return this.fail(event);
		}
		Request sipRequest = event.getRequest();
		// Process the SDP answer
		ContentLengthHeader contentLengthHeader = (ContentLengthHeader) sipRequest.getHeader(ContentLengthHeader.NAME);
		// An empty body is accepted only when answerSd was already set earlier. In that case no
		// streams are built or opened here.
		if (contentLengthHeader.getContentLength() <= 0) {
			if (this.fsmContext.answerSd == null) {
				LogUtility.error(logger, this.fsmContext.callId, "No answer SD in ACK");
				return this.fail(event);
			}
		} else {
			ContentTypeHeader contentTypeHeader = (ContentTypeHeader) sipRequest.getHeader(ContentTypeHeader.NAME);
			// The subtype must equal "sdp" exactly, since compareTo is case-sensitive; "SDP" would
			// fail.
			if ("sdp".compareTo(contentTypeHeader.getContentSubType()) != 0) {
				LogUtility.error(logger, this.fsmContext.callId, "No answer SD in ACK");
				return this.fail(event);
			}
			byte[] sdpContent = sipRequest.getRawContent();
			// parse the SDP body
			try {
				// The body bytes are turned into a string with the platform default charset.
				this.fsmContext.answerSd = this.suaContext.sdpHelper.getSessionDescription(new String(sdpContent));
			} catch (SdpParseException e) {
				LogUtility.error(logger, this.fsmContext.callId, "Invalid SD answer", e);
				return this.fail(event);
			}
			try {
				// Streams pair the stored offer with the new answer, so offerSd must already be
				// set in the context.
				this.fsmContext.rtpAvpStreamVector = this.suaContext.sdpHelper.getRtpAvpStreams(this.fsmContext.offerSd, this.fsmContext.answerSd);
			} catch (SdpException e) {
				LogUtility.error(logger, this.fsmContext.callId, "Cannot create RTP streams", e);
				return this.fail(event);
			}
			// Streams open in order. The first IOException stops the loop, and fail then closes
			// every stream in the vector.
			for (RtpAvpStream rtpAvpStream : this.fsmContext.rtpAvpStreamVector) {
				try {
					rtpAvpStream.open();
				} catch (IOException e) {
					LogUtility.error(logger, this.fsmContext.callId, "Failed to start RTP service on port "+rtpAvpStream.getRtpSocketAddress().getPort(), e);
					return this.fail(event);
				}
			}
		}
		return this.pass(event);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		LogUtility.error(logger, this.fsmContext.callId, "Unexpected", t);
		return this.fail(event);
	}
}
