/*
 * Handles an incoming SIPREC INVITE. It takes the server transaction and dialog, sends 180, splits
 * the multipart body into an SDP offer and recording metadata, and builds the SDP answer. It then
 * creates and opens the RTP streams, and for each communication session announces and starts it on
 * the session topic and binds the matching RTP streams to a media sequencer. It ends by sending
 * 200 with the answer. The dialog, session id, SDP, recording session, stream vector and sequencer
 * map are written into the shared FSM context, where ReadRtpAction and ReleaseRtpPortsAction read
 * the streams and sequencers. Errors after the 180 send a 4xx/5xx status and run fail(), which
 * closes streams and ends every session already announced.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.sip.siprec.SiprecException;
import com.dorlatro.protocol.sip.siprec.SiprecOrmUtility;
import com.dorlatro.protocol.sip.siprec.SiprecXmlUtility;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecMediaStream;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.header.SIPDateHeader;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This action handles INVITE to create a new AVP stream from CS (SIPrec)
class OnSipInviteAction extends FsmPassFailAction<RequestEvent> {
	private static Logger logger = LoggerFactory.getLogger(OnSipInviteAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	private SiprecRSServiceUAFsmActionUtility fsmActionUtility;
	
	/**
	 * Metadata of each session announced so far. It stays null until CS processing starts, and
	 * fail() publishes END only for the entries in it.
	 */
	private List<SessionMetaData> smdList;
	
	/**
	 * Kept as a field so that onThrowable can answer on the same transaction that execute
	 * obtained.
	 */
	private ServerTransaction sipServerTxn;

	public OnSipInviteAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility) {
		this(fsmContext, fsmActionUtility, null, null);
	}
	
	public OnSipInviteAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility,
			FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		
		this.fsmContext = fsmContext;
		// Requires a non-null fsmContext whose suaContext is already set when the action is built.
		this.suaContext = this.fsmContext.suaContext;
		this.fsmActionUtility = fsmActionUtility;
		
		this.sipServerTxn = null;
		this.smdList = null;
	}

	/**
	 * Cleans up before taking the fail transition. It closes every stream in the context vector,
	 * whether opened or not. For each announced session it marks a zero-length INTERNAL_ERROR end,
	 * publishes END, closes the route and then ends the sequence number series.
	 */
	@Override
	protected FsmTransition fail(RequestEvent event) {
		// Close RTP
		if (fsmContext.rtpAvpStreamVector != null) {
			for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
				rtpAvpStream.close();
			}
		}
		// End curr. sessions
		if ((smdList != null) && (!smdList.isEmpty())) {
			for (SessionMetaData smd : smdList) {
				// End is set equal to start, so the END timestamp below is the session start time.
				// For example, a start of 10:00:00 yields an END stamped 10:00:00 with duration 0.
				smd.setEndDateTime(smd.getStartDateTime());
				smd.setDuration((long) 0);
				smd.setEndReason(SessionEndReason.INTERNAL_ERROR);

				// Set all participants leave
				if (smd.getParticipants() != null) {
					for (Participant p : smd.getParticipants()) {
						// Already has value, just keep it
						if (p.getLeaveDateTime() != null) {
							continue;
						}
						
						p.setLeaveDateTime(p.getJoinDateTime());
						p.setDuration((long) 0);
					}
				}
				
				// Publish the END event
				SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
				sessionIpcMsg.messageType = SessionIpcMessageType.END;
				sessionIpcMsg.sequenceNumber = suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
				sessionIpcMsg.sessionId = smd.getSessionId();
				sessionIpcMsg.timeStamp = smd.getEndDateTime().getTime();
				try {
					sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
				} catch (JAXBException e) {
					LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot create IPC payload", e);
				}
				suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
				// The order matters: the END must be routed before its route is closed, and its
				// sequence number must be taken before endSequence.
				suaContext.sessionTopicSender.closeRoute(smd.getSessionId());
				suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
			}
		}
		return super.fail(event);
	}

	@Override
	public FsmTransition execute(RequestEvent event) {
		sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
		// Failures before any resource exists use super.fail, which skips this class's cleanup.
		if (sipServerTxn == null) {
			return super.fail(event);
		}
		fsmContext.sipDialog = sipServerTxn.getDialog();
		if (fsmContext.sipDialog == null) {
			logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");
			return super.fail(event);
		}
		
		// Send Ringing
		Response sipResponse = this.suaContext.sipHelper.sendResponse(180, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders);
		if (sipResponse == null) {
			return super.fail(event);
		}

		Request sipRequest = event.getRequest();
		
		// Use the Call-ID as the RS session id
		fsmContext.siprecRsSessionId = this.suaContext.sipHelper.getCallId(sipRequest);

		// Defaults to the time of receipt. A Date header in the INVITE replaces it, and the result
		// becomes the recording session start time.
		Date rsStartTime = new Date();
		// Get the time invited
		SIPDateHeader dateHeader = (SIPDateHeader) sipRequest.getHeader(SIPDateHeader.NAME);
		if ((dateHeader != null) && (dateHeader.getDate() != null)) {
			rsStartTime = dateHeader.getDate().getTime();
		}
		
		// Extract SD and SIPrec metadata from INVITE request
		SIPRequest sipRequestExt = (SIPRequest) sipRequest;
		MultipartMimeContent multipartContent = null;
		
		try {
			multipartContent = sipRequestExt.getMultipartMimeContent();
		} catch (ParseException e) {
			// Bad payload
			LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot extract multipart content from INVITE", e);
			// An unparsable multipart body is answered with 400 Bad Request.
			this.suaContext.sipHelper.sendResponse(400, sipServerTxn);
			return this.fail(event);
		}
	
		@SuppressWarnings("unchecked")
		Iterator<Content> cItr = multipartContent.getContents();
		// Parts are picked by MIME subtype. "sdp" becomes the offer, "rs-metadata" becomes the
		// recording session, and any other subtype is ignored. A repeated subtype overwrites the
		// earlier part.
		while (cItr.hasNext()) {
			Content c = cItr.next();

			ContentTypeHeader contentTypeHeader = c.getContentTypeHeader();
			// SD offer
			if (("sdp".compareTo(contentTypeHeader.getContentSubType()) == 0)) {
				try {
					fsmContext.offerSd = this.suaContext.sdpHelper.getSessionDescription((String) c.getContent());
				} catch (SdpParseException e) {
					// Bad payload
					LogUtility.error(logger, fsmContext.siprecRsSessionId, "Invalid SD offer", e);
					this.suaContext.sipHelper.sendResponse(415, sipServerTxn);
					return this.fail(event);
				}
			// Setup CS (SIPrec) metadata
			} else if (("rs-metadata".compareTo(contentTypeHeader.getContentSubType()) == 0)) {
				RecordingSession xmlRs = null;
				try {
					xmlRs = SiprecXmlUtility.getRecordingSession((String) c.getContent());
				} catch (SiprecException e) {
					// Bad payload
					LogUtility.error(logger, fsmContext.siprecRsSessionId, "Invalid SIPrec metadata", e);
					this.suaContext.sipHelper.sendResponse(415, sipServerTxn);
					return this.fail(event);
				}
				// Malformed metadata XML counts as the client's error (415), while failing to map
				// valid XML counts as a server error (500).
				try {
					fsmContext.siprecRs = SiprecOrmUtility.createRecordingSession(fsmContext.siprecRsSessionId, rsStartTime, xmlRs);
				} catch (SiprecException e) {
					// Server-side error
					LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot process SIPrec metadata", e);
					this.suaContext.sipHelper.sendResponse(500, sipServerTxn);
					return this.fail(event);
				}
			}
		}
		// Both the SDP offer and the metadata are required. If either is missing the INVITE is
		// rejected with 400.
		if (fsmContext.offerSd == null) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId, "Missing SDP offer");
			this.suaContext.sipHelper.sendResponse(400, sipServerTxn);
			return this.fail(event);
		}
		if (fsmContext.siprecRs == null) {
			LogUtility.error(logger, fsmContext.siprecRsSessionId, "Missing SIPrec metadata");
			this.suaContext.sipHelper.sendResponse(400, sipServerTxn);
			return this.fail(event);
		}
		
		// Create the SD answer (note that labels shall be mapped to RTP streams to be created later)
		try {
			fsmContext.answerSd = this.suaContext.sdpHelper.getAnswerSessionDescription(fsmContext.offerSd);			
		} catch (SdpException e) {
			// Server-side error
			LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot create an SD answer", e);
			this.suaContext.sipHelper.sendResponse(500, sipServerTxn);
			return this.fail(event);
		}

		// Create RTP streams to service the media
		try {
			// The vector is stored in the context before any stream is opened, so fail() can close
			// every stream even when opening stops partway through.
			fsmContext.rtpAvpStreamVector = this.suaContext.sdpHelper.getRtpAvpStreams(fsmContext.answerSd);
		} catch (SdpException e) {
			// Server-side error
			LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot create RTP streams", e);
			this.suaContext.sipHelper.sendResponse(500, sipServerTxn);
			return this.fail(event);
		}
		// If one stream fails to open, the whole INVITE fails with 500, and fail() closes all
		// streams in the vector.
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
			try {
				rtpAvpStream.open();
			} catch (IOException e) {
				// Server-side error
				LogUtility.error(logger, fsmContext.siprecRsSessionId,
						"Failed to start RTP service on port " + rtpAvpStream.getRtpSocketAddress().getPort(), e);
				this.suaContext.sipHelper.sendResponse(500, sipServerTxn);
				return this.fail(event);
			}
		}
		
		// Process CS one-by-one
		if (!fsmContext.siprecRs.csList.isEmpty()) {
			// Create the SMD
			smdList = new ArrayList<SessionMetaData>(fsmContext.siprecRs.csList.size());
			for (SiprecCommsSession siprecCs : fsmContext.siprecRs.csList) {
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.siprecRsSessionId,
							"Starting processing of CS with session_id=" + siprecCs.id + " ...");
				}
				
				SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
				// Create sequence for this smd
				this.suaContext.sessionTopicSeqNoGenerator.startSequence(smd.getSessionId());

				// Publish the ANNOUNCEMENT event
				SessionIpcMessage ipcMsg = new SessionIpcMessage();
				ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
				ipcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
				ipcMsg.sessionId = smd.getSessionId();
				ipcMsg.timeStamp = smd.getStartDateTime().getTime();
				try {
					ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
				} catch (JAXBException e) {
					// Server-side error
					LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot create IPC payload", e);
					this.suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
					// This session's sequence is ended here because its metadata is not yet in
					// smdList, where fail() would find it.
					return super.fail(event);
				}
				// The route is opened before the first message is routed on it.
				this.suaContext.sessionTopicSender.openRoute(smd.getSessionId());
				this.suaContext.sessionTopicSender.route(ipcMsg, smd.getSessionId());
				
				// Added only after ANNOUNCEMENT went out, so fail() sends END only for sessions
				// the topic has seen.
				smdList.add(smd);
								
				// Publish the START event
				ipcMsg = new SessionIpcMessage();
				ipcMsg.messageType = SessionIpcMessageType.START;
				ipcMsg.sequenceNumber = this.suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
				ipcMsg.sessionId = smd.getSessionId();
				ipcMsg.timeStamp = smd.getStartDateTime().getTime();
				// START carries no payload, only the type, sequence number and start timestamp.
				this.suaContext.sessionTopicSender.route(ipcMsg, smd.getSessionId());
				
				// Process each MS
				if (!siprecCs.msList.isEmpty()) {
					Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();
					for (SiprecMediaStream siprecMs : siprecCs.msList) {
						// Every RTP stream whose label matches the media stream label is bound to
						// this session. Its media id is 2 plus its index in the vector, so index 0
						// becomes 2 and index 3 becomes 5. The session start time is passed to the
						// stream as its base timestamp.
						for (int idx = 0; idx < fsmContext.rtpAvpStreamVector.size(); idx++) {
							RtpAvpStream rtpAvpStream = fsmContext.rtpAvpStreamVector.get(idx);
							if (rtpAvpStream.getLabel().compareTo(siprecMs.label) == 0) {
								// Set session label and media_id and sets it off to collect RTP packets and process them
								// State timestamp for the media sequencer
								try {
									rtpAvpStream.start(smd.getSessionId(), 2 + idx,
											smd.getStartDateTime().getTime());
								} catch (IOException e) {
									// Server-side error
									LogUtility.error(logger, fsmContext.siprecRsSessionId, "Cannot start RTP processing", e);
									return this.fail(event);
								}
								providerVector.add(rtpAvpStream);
							}
						}
					}
					// A sequencer is registered under the CS id only when at least one stream
					// matched, so ReadRtpAction drains only sessions that have media.
					if (!providerVector.isEmpty()) {
						fsmContext.mediaMessageSequencerMap.put(siprecCs.id, new MediaIpcMessageSequencer(providerVector));
					}
				}
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.siprecRsSessionId,
							"Now processing of CS with session_id=" + siprecCs.id + ", streams=" + siprecCs.msList.size());
				}
			}
		}
	
		// Send OK back with SDP Answer
		sipResponse = this.suaContext.sipHelper.sendResponse(200, sipServerTxn, fsmContext.sipToTag, fsmContext.sipHeaders, fsmContext.answerSd);
		if (sipResponse == null) {
			return super.fail(event);
		}
		
		return this.pass(event);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t, RequestEvent event) {
		// Any throwable from execute is answered with 500 on the stored transaction, followed by
		// the same cleanup as an explicit failure.
		LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
		this.suaContext.sipHelper.sendResponse(500, sipServerTxn);
		return this.fail(event);
	}
}
