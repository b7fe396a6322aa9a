/*
 * Handles a SIP UPDATE that carries new SIPREC metadata. The body's rs-metadata part is required;
 * other parts are ignored and nothing about the RTP pipes changes. Each broker is flushed, the
 * metadata goes to the session manager (created on first use and sharing fsmContext's maps), and a
 * 200 OK without a body is returned. Every failure path that has a server transaction sends an
 * error response and goes through fail(), which runs EndProcessingAction.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.siprec.sm.SiprecSessionManager;
import com.dorlatro.appliance.sipms.sua.siprec.sm.SiprecSessionManagerContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.sip.siprec.SiprecException;
import com.dorlatro.protocol.sip.siprec.SiprecXmlUtility;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.header.SIPDateHeader;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUpdateAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipUpdateAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private ServerTransaction sipServerTxn;
	
	public OnSipUpdateAction(
			SiprecRSServiceUAFsmContext fsmContext,
			FsmTransition passTransition,
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		this.sipServerTxn = null;
	}

	/**
	 * Every failed UPDATE, apart from a missing server transaction, ends call processing before
	 * the fail transition.
	 */
	protected FsmTransition fail(RequestEvent argument) {
		
		EndProcessingAction endProcessingAction = 
			new EndProcessingAction(this.fsmContext);
		endProcessingAction.execute();
		
		return super.fail(argument);
	}

	public FsmTransition execute(RequestEvent event) {
		
		this.sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		if (this.sipServerTxn == null) {
			return super.fail(event);
		}
		
		Request sipRequest = event.getRequest();

		RecordingSession xmlRs = null;
		
		ContentLengthHeader contentLengthHeader = (ContentLengthHeader)
			sipRequest.getHeader(ContentLengthHeader.NAME);
		// A body is parsed only when Content-Length is above 0. An empty UPDATE leaves xmlRs null
		// and is answered with 400 below.
		if (contentLengthHeader.getContentLength() > 0) {
		
			SIPRequest sipRequestExt = (SIPRequest)sipRequest;
			MultipartMimeContent multipartContent = null;
			try {
				multipartContent = sipRequestExt.getMultipartMimeContent();
			} catch (ParseException e) {
				LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot extract multipart content from BYE", e);
			}

			Iterator<Content> cItr = multipartContent.getContents();
			while (cItr.hasNext()) {
				Content c = (Content)cItr.next();

				ContentTypeHeader contentTypeHeader = (ContentTypeHeader) c.getContentTypeHeader();
				
				// Exact, case-sensitive match on either metadata subtype; with several matching
				// parts the last one wins.
				if ("rs-metadata".compareTo(contentTypeHeader.getContentSubType()) == 0 ||
					"rs-metadata+xml".compareTo(contentTypeHeader.getContentSubType()) == 0) {
					try {
						xmlRs = SiprecXmlUtility.getRecordingSession((String)c.getContent());
					} catch (SiprecException e) {
						LogUtility.error(logger, this.fsmContext.sipCallId, "Invalid SIPrec metadata", e);
						this.suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, this.sipServerTxn);
						return fail(event);
					}
				}
			}
		}
		
		// Metadata is mandatory here, unlike a re-INVITE, where SDP alone is accepted.
		if (xmlRs == null) {
			LogUtility.error(logger, this.fsmContext.sipCallId, "UPDATE without SIPrec metadata!?");
			this.suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, this.sipServerTxn);
			return fail(event);
		}
		
		//
		// Publish any outstanding recorded media
		//
		Set<String> idSet = this.fsmContext.rtpBrokerMap.keySet();
		// Publishes with publish(true) and resets each broker before the new metadata is applied.
		// A failing broker is logged and the others are still flushed.
		for (String id : idSet) {
			RtpPacketBroker rtpBroker = this.fsmContext.rtpBrokerMap.get(id);
			try {
				rtpBroker.publish(true);
				rtpBroker.reset();
			} catch (RtpException e) {
				LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to flush RTP jitter buffer", e);
			}
		}
		
		// Uses the request's Date header when it carries a date, otherwise the current time.
		Date rsTimeStamp = new Date();
		SIPDateHeader dateHeader = (SIPDateHeader)sipRequest.getHeader(SIPDateHeader.NAME);
		if (dateHeader != null && dateHeader.getDate() != null) {
			rsTimeStamp = dateHeader.getDate().getTime();
		}

		//
		// Start session
		//

		if (this.fsmContext.sessionManager == null)	{
			SiprecSessionManagerContext smContext = new SiprecSessionManagerContext();
			smContext.rsSessionId = this.fsmContext.sipCallId;
			smContext.rtpBrokerMap = this.fsmContext.rtpBrokerMap;
			smContext.audioMediaFormatMap = this.fsmContext.audioMediaFormatMap;
			smContext.sessionTopicSender = this.suaContext.sessionTopicSender;
			smContext.sessionTopicSeqNoGenerator = this.suaContext.sessionTopicSeqNoGenerator;

			this.fsmContext.sessionManager = new SiprecSessionManager(smContext);
		}

		try {
			this.fsmContext.sessionManager.handleMetadata(xmlRs, rsTimeStamp);
		} catch (SiprecException e) {
			LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to update session handling", e);
			this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
			return fail(event);
		}
	
		Response sipResponse;
		
		sipResponse = this.suaContext.sipHelper.sendResponse(Response.OK, this.sipServerTxn, 
				this.fsmContext.sipToTag,
				this.fsmContext.sipHeaders
			);
		// A null from sendResponse is treated as failure and ends processing.
		if (sipResponse == null) {
			return fail(event);
		}
		
		return pass(event);
	}

	public FsmTransition onThrowable(Throwable t,  RequestEvent event) {
		
		LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
		
		this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
		return fail(event);
	}
}
