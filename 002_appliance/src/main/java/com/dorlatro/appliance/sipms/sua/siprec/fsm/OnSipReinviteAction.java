/*
 * Handles a SIP re-INVITE on a recording session. It reads the multipart body for an SDP re-offer
 * and for SIPREC metadata. It flushes every RTP broker, and if the re-offer no longer fits the
 * current answer it builds a new answer and new RTP pipes, then swaps them in for the old ones.
 * Any metadata goes to a session manager that is created on first use. The action replies 200 OK,
 * carrying the answer SD when an SDP part was present. Every error path sends an error response
 * and goes through fail(), which releases any half-built pipes and ends call processing.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.rtp.RtpAudioPacketPipe;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.siprec.sm.SiprecSessionManager;
import com.dorlatro.appliance.sipms.sua.siprec.sm.SiprecSessionManagerContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.protocol.sip.siprec.SiprecException;
import com.dorlatro.protocol.sip.siprec.SiprecXmlUtility;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.header.SIPDateHeader;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipReinviteAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipReinviteAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	/**
	 * Pipes built for a new answer. The field is set only between their creation and the swap into
	 * fsmContext.rtpPipeVector, so fail() tears down only pipes that were never handed over.
	 */
	private Vector<RtpPacketPipe> newRtpPipeVector;
	/**
	 * Kept in a field so onThrowable can answer on the same transaction; it stays null until
	 * execute obtains it.
	 */
	private ServerTransaction sipServerTxn;
	
	public OnSipReinviteAction(
			SiprecRSServiceUAFsmContext fsmContext) {
		this(fsmContext, null, null);
	}

	public OnSipReinviteAction(
			SiprecRSServiceUAFsmContext fsmContext,
			FsmTransition passTransition,
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
		this.newRtpPipeVector = null;
		this.sipServerTxn = null;
	}

	/**
	 * Closes and releases each pipe of an unfinished re-offer. Close errors are ignored so every
	 * address still goes back to the allocator. Then EndProcessingAction runs before the fail
	 * transition is taken.
	 */
	protected FsmTransition fail(RequestEvent argument) {
		if (this.newRtpPipeVector != null) {
			for (RtpPacketPipe rtpPipe : this.newRtpPipeVector) {
				try {
					rtpPipe.close();
				} catch (IOException e) {
				}
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, this.fsmContext.sipCallId, "Releasing RTP port: " + rtpPipe.getLocalSocketAddress().getPort());
				}
				this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(rtpPipe.getLocalSocketAddress());
			}
		}
		
		EndProcessingAction endProcessingAction = 
			new EndProcessingAction(this.fsmContext);
		endProcessingAction.execute();
		
		return super.fail(argument);
	}

	public FsmTransition execute(RequestEvent event) {
		
		this.sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		// With no server transaction no response can be sent, so this path calls super.fail
		// directly and skips the pipe cleanup and EndProcessingAction.
		if (this.sipServerTxn == null) {
			return super.fail(event);
		}
		
		Request sipRequest = event.getRequest();

		SIPRequest sipRequestExt = (SIPRequest)sipRequest;
		MultipartMimeContent multipartContent = null;
		try {
			multipartContent = sipRequestExt.getMultipartMimeContent();
		} catch (ParseException e) {
			LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot extract multipart content from re-INVITE", e);
			this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
			return fail(event);
		}
		
		// Get the re-offer SD and SR if present
		javax.sdp.SessionDescription reOfferSd = null;
		RecordingSession xmlRs = null;
		
		// Subtypes are matched exactly and case-sensitively. A later part of the same subtype
		// overwrites an earlier one, and parts of any other subtype are ignored.
		Iterator<Content> cItr = multipartContent.getContents();
		while (cItr.hasNext()) {
			Content c = (Content)cItr.next();

			ContentTypeHeader contentTypeHeader = (ContentTypeHeader) c.getContentTypeHeader();
			
			if ("sdp".compareTo(contentTypeHeader.getContentSubType()) == 0) {
				try {
					reOfferSd = this.suaContext.sdpHelper
						.getSessionDescription((String)c.getContent());
				} catch (SdpParseException e) {
					LogUtility.error(logger, this.fsmContext.sipCallId, "Invalid SD offer", e);
					this.suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, this.sipServerTxn);
					return fail(event);
				}
			} else if ("rs-metadata".compareTo(contentTypeHeader.getContentSubType()) == 0 ||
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
		
		// Either part alone is enough; only a re-INVITE carrying neither is rejected with 400.
		if (reOfferSd == null && xmlRs == null) {
			LogUtility.error(logger, this.fsmContext.sipCallId, "INVITE without SDP re-offer and SIPrec metadata!?");
			this.suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, this.sipServerTxn);
			return fail(event);
		}
		
		//
		// Publish any outstanding recorded media
		//
		Set<String> idSet = this.fsmContext.rtpBrokerMap.keySet();
		for (String id : idSet) {
			RtpPacketBroker rtpBroker = this.fsmContext.rtpBrokerMap.get(id);
			try {
				rtpBroker.publish(true);
				rtpBroker.reset();
			} catch (RtpException e) {
				LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to flush RTP jitter buffer", e);
			}
		}
		
		//
		// Handle SD re-offer if present
		//
		if (reOfferSd != null) {

			boolean isSdpAnswerOk = false;
			
			try {
				// A true result means the current answer still fits the re-offer, so the existing
				// pipes keep running and the same answerSd is sent back.
				isSdpAnswerOk = this.suaContext.sdpHelper.
					isAnswerForOfferSessionDescription(this.fsmContext.answerSd, reOfferSd);
			} catch (SdpException e) {
				LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot configure RTP streams", e);
				this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
				return fail(event);
			}
			
			if (!isSdpAnswerOk) {
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, this.fsmContext.sipCallId, "SD re-offer requires new answer");
				}
				
				// The stored offer and answer are replaced before any new pipe exists. A failure
				// after this point leaves fsmContext holding the new descriptions.
				this.fsmContext.offerSd = reOfferSd;
				
				try {
					this.fsmContext.answerSd = this.suaContext.sdpHelper.getAnswerSessionDescription(this.fsmContext.offerSd);
				} catch (SdpException e) {
					LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create an SD answer", e);
					this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
					return fail(event);
				}
				
				try {
					this.newRtpPipeVector = this.suaContext.sdpHelper.getRtpPacketPipes(this.fsmContext.answerSd);
				} catch (SdpException e) {
					LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create RTP streams", e);
					this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
					return fail(event);
				}

				
				// Every new pipe needs a label, because the label keys both the broker and the
				// media format maps. If one is missing the response is 400, and pipes opened in
				// earlier iterations are closed by fail().
				for (final RtpPacketPipe rtpPipe : this.newRtpPipeVector) {
					RtpAudioPacketPipe audioRtpPipe = (RtpAudioPacketPipe)rtpPipe;
					if (audioRtpPipe.getLabel() == null) {
						LogUtility.error(logger, this.fsmContext.sipCallId, "Media description with Missing lable is SDP");
						this.suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, this.sipServerTxn);
						return fail(event);
					}
					
					try {
						audioRtpPipe.open();

						// A label that already exists keeps its broker and that broker's state. An
						// unseen label gets a fresh broker with its jitter buffer size set to 0.
						RtpPacketBroker rtpBroker = this.fsmContext.rtpBrokerMap.get(audioRtpPipe.getLabel());
						if (rtpBroker == null) {
							rtpBroker = new RtpPacketBroker();
							// Disable jitter buffer
							rtpBroker.setRtpJitterBufferSize(0);
						}
						
						final RtpPacketBroker frtpBroker = rtpBroker;
						
						// Each packet is handed to the broker and then published at once with
						// publish(false). An error in either step is only logged, so one bad
						// packet does not stop the stream.
						audioRtpPipe.setRtpPacketListener(new RtpPacketListener() {
							
							public void handleRtpPacket(RtpPacket rtpPacket) {
								
								try {
									frtpBroker.accept(rtpPacket);
								} catch (RtpException e) {
									LogUtility.error(logger, fsmContext.sipCallId, "Failed to add to RTP jitter buffer", e);
								}
								
								// Publish after every received packet
								try {
									frtpBroker.publish(false);
								} catch (RtpException e) {
									LogUtility.error(logger, fsmContext.sipCallId, "Failed to read from RTP jitter buffer", e);
								}
								
							}
						});
						
						// The broker is registered under its label only after the pipe opened, so
						// a pipe that fails to open leaves no map entry behind.
						this.fsmContext.rtpBrokerMap.put(audioRtpPipe.getLabel(), rtpBroker);
						this.fsmContext.audioMediaFormatMap.put(audioRtpPipe.getLabel(), audioRtpPipe.getAudioMediaFormat());
					} catch (IOException e) {
						LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to start RTP service on port " + rtpPipe.getLocalSocketAddress().getPort(), e);
						this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
						return fail(event);
					}
				}
				
				// Old pipes are closed only after every new pipe opened, so a failure above leaves
				// the previous media path in place.
				for (RtpPacketPipe rtpPipe : this.fsmContext.rtpPipeVector) {
					
					try {
						rtpPipe.close();
					} catch (IOException e) {
					}
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, this.fsmContext.sipCallId, "Releasing RTP port: " + rtpPipe.getLocalSocketAddress().getPort());
					}
					this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(rtpPipe.getLocalSocketAddress());
				}
				
				// The contents are swapped in place, so fsmContext keeps the same Vector object.
				this.fsmContext.rtpPipeVector.clear();
				this.fsmContext.rtpPipeVector.addAll(this.newRtpPipeVector);
				// Cleared so a later fail() does not close pipes that are now in live use.
				this.newRtpPipeVector = null; 
			} else {
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, this.fsmContext.sipCallId, "SD re-offer is same as original offer");
				}
			}
		}
		
		if (xmlRs != null) {
			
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
			
			// Defaults to the current time and uses the request's Date header when that header
			// carries a date.
			Date rsTimeStamp = new Date();
			SIPDateHeader dateHeader = (SIPDateHeader)sipRequest.getHeader(SIPDateHeader.NAME);
			if (dateHeader != null && dateHeader.getDate() != null) {
				rsTimeStamp = dateHeader.getDate().getTime();
			}
			
			try {
				this.fsmContext.sessionManager.handleMetadata(xmlRs, rsTimeStamp);
			} catch (SiprecException e) {
				LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to initaite session handling", e);
				this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
				return fail(event);
			}
		}
		
		Response sipResponse;
		
		// The answer SD is attached only when the request carried an SDP part; a metadata-only
		// re-INVITE gets a bodyless 200. A null from sendResponse counts as failure.
		if (reOfferSd != null) {
			sipResponse = this.suaContext.sipHelper.sendResponse(Response.OK, this.sipServerTxn, 
					this.fsmContext.sipToTag,
					this.fsmContext.sipHeaders,
					this.fsmContext.answerSd
				);
			if (sipResponse == null) {
				return fail(event);
			}
		} else {
			sipResponse = this.suaContext.sipHelper.sendResponse(Response.OK, this.sipServerTxn, 
					this.fsmContext.sipToTag,
					this.fsmContext.sipHeaders
				);
			if (sipResponse == null) {
				return fail(event);
			}
		}
		
		return pass(event);
	}

	/**
	 * Sends 500 on the stored transaction and goes through fail(), so partially built pipes are
	 * released here too.
	 */
	public FsmTransition onThrowable(Throwable t,  RequestEvent event) {
		
		LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
		
		this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
		return fail(event);
	}
}
