/*
 * Answers an incoming INVITE: it obtains the server transaction and dialog, sends RINGING, builds
 * the session descriptions and RTP streams, then sends 200 OK carrying SDP. If the INVITE has a
 * body it must be SDP; the offer is parsed, an answer is derived from it, and streams are created
 * from the answer and opened. With no body a local offer is generated instead and no streams are
 * created here. Every failure path goes through fail, which closes any streams already in the
 * context before the base class handling.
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
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInviteAction extends FsmPassFailAction<RequestEvent> {

	private static Logger logger =
		LoggerFactory.getLogger(OnSipInviteAction.class);


	private BibSipUASFsmContext fsmContext;

	private SipServiceUAContext suaContext;

	/**
	 * Kept as a field so that onThrowable can send an error response on the same transaction; it
	 * is still null if the throwable comes before it is assigned.
	 */
	private ServerTransaction sipServerTxn;


	public OnSipInviteAction(BibSipUASFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipInviteAction(BibSipUASFsmContext fsmContext,
			FsmTransition passTransition, FsmTransition failTransition) {

		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		suaContext = this.fsmContext.suaContext;
	}


	// ------- Override parent action methods

	@Override
	protected FsmTransition fail(RequestEvent requestEvent) {
		/* Release any unassociated resources in the event of an error...
		 */
		if (fsmContext.rtpAvpStreamVector != null) {
			// Closing every stream in the vector covers the case where some streams were opened
			// before a later one failed to open.
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.close();
			}
		}

		return super.fail(requestEvent);
	}


	// ------- FsmAction methods

	@Override
	public FsmTransition execute(RequestEvent requestEvent) {
		/* Get a server transaction for the INVITE request...
		 */
		sipServerTxn = suaContext.sipHelper.getServerTransaction(requestEvent);
		if (sipServerTxn == null) {
			return fail(requestEvent);
		}

		// The later teardown in EndProcessingAction and OnSipCancelAction uses the dialog stored
		// here in the context.
		fsmContext.sipDialog = sipServerTxn.getDialog();
		if (fsmContext.sipDialog == null) {
			logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");

			return fail(requestEvent);
		}

		/* Send a RINGING response to the remote party...
		 */
		Response sipResponse = suaContext.sipHelper.sendResponse(Response.RINGING,
				sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
		if (sipResponse == null) {
			return fail(requestEvent);
		}

		/* Determine if the INVITE contains offer SDP content.
		 * If it does not contain offer SDP content, then create an offer
		 * containing the codecs supported...
		 */
		Request sipRequest = requestEvent.getRequest();
		ContentLengthHeader contentLengthHeader =
			(ContentLengthHeader) sipRequest.getHeader(ContentLengthHeader.NAME);

		// Example: Content-Length 0 takes the else branch and a local offer goes in the 200 OK;
		// any positive length requires an SDP body.
		if (contentLengthHeader.getContentLength() > 0) {
			ContentTypeHeader contentTypeHeader = (ContentTypeHeader)
			sipRequest.getHeader(ContentTypeHeader.NAME);

			// Only the subtype is checked, so any content type with subtype sdp is accepted;
			// otherwise 415 is sent and the action fails.
			if ("sdp".compareTo(contentTypeHeader.getContentSubType()) != 0) {
				suaContext.sipHelper.sendResponse(
						Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
				return fail(requestEvent);
			}

			byte[] sdpContent = (byte [])sipRequest.getRawContent();
			try {
				// The raw body bytes are turned into a String using the platform default charset
				// before parsing.
				fsmContext.offerSd = suaContext.sdpHelper.getSessionDescription(
						new String(sdpContent));
			} catch (SdpParseException e) {
				LogUtility.error(logger, fsmContext.callId,
						"Invalid SDP offer", e);
				suaContext.sipHelper.sendResponse(
						Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
				return fail(requestEvent);
			}

			try {
				fsmContext.answerSd = suaContext.sdpHelper.getAnswerSessionDescription(
						fsmContext.offerSd);

				// portsSd records which description holds the local ports: the answer here, the
				// generated offer in the else branch.
				fsmContext.portsSd = fsmContext.answerSd;
			} catch (SdpException e) {
				LogUtility.error(logger, fsmContext.callId,
						"Cannot create an SDP answer", e);
				suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
				return fail(requestEvent);
			}

			try {
				fsmContext.rtpAvpStreamVector = suaContext.sdpHelper.getRtpAvpStreams(
						fsmContext.answerSd);
			} catch (SdpException e) {
				LogUtility.error(logger, fsmContext.callId,
						"Cannot create RTP streams", e);
				suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
				return fail(requestEvent);
			}

			/* Start RTP handling on all ports...
			 */
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				try {
					rtpAvpStream.open();
				} catch (IOException e) {
					LogUtility.error(logger, fsmContext.callId,
							"Failed to start RTP service on port " +
							rtpAvpStream.getRtpSocketAddress().getPort(), e);
					suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
					return fail(requestEvent);
				}
			}
		} else {
			try {
				fsmContext.offerSd = suaContext.sdpHelper.getOfferSessionDescription();
				fsmContext.portsSd = fsmContext.offerSd;
			} catch (SdpException e) {
				LogUtility.error(logger, fsmContext.callId,
						"Cannot create an SDP offer", e);
				suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
				return fail(requestEvent);
			}
		}
		
		/* Send a OK response to the remote party...
		 */
		sipResponse = suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn,
				fsmContext.sipToTag, fsmContext.sipHeaders,
				(fsmContext.answerSd != null) ? fsmContext.answerSd : fsmContext.offerSd);
		// The 200 OK carries the answer when an offer was received and the local offer otherwise;
		// if it cannot be sent, a 500 is attempted on the same transaction.
		if (sipResponse == null) {
			suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
			return fail(requestEvent);
		}

		return pass(requestEvent);
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable,
			RequestEvent requestEvent) {

		LogUtility.error(logger, fsmContext.callId,
				"Unexpected", throwable);

		// Sends 500 on the stored transaction before failing, so an unexpected error still
		// produces an attempt at a final response.
		suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);

		return fail(requestEvent);
	}
}
