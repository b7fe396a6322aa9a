/*
 * Accepts an INVITE that opens a SIPREC recording call. It sends 180 Ringing, then reads the
 * multipart body for the SDP offer and optional SIPREC metadata, and builds an SDP answer. From
 * that answer it opens one labelled RTP audio pipe per stream, each feeding its own packet broker.
 * If metadata is present it starts a SiprecSessionManager over the shared broker and format maps,
 * then sends 200 OK with the answer. Errors after Ringing send a 4xx or 5xx code and go through
 * the overridden fail, which undoes the partial setup. The earliest checks call super.fail
 * directly and skip that cleanup.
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

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes an observed SIP INVITE message.
 *
 */
class OnSipInviteAction extends FsmPassFailAction<RequestEvent> {
    private static Logger logger =
        LoggerFactory.getLogger(OnSipInviteAction.class);

    private SiprecRSServiceUAFsmContext fsmContext;
    private SipServiceUAContext suaContext;
    /**
     * Kept as a field so onThrowable can send an error response on the same transaction; it stays
     * null until execute runs.
     */
    private ServerTransaction sipServerTxn;

    /**
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM
     */
    public OnSipInviteAction(SiprecRSServiceUAFsmContext fsmContext) {
        this(fsmContext, null, null);
    }

    /**
     * Create action object.
     *
     * @param fsmContext
     *          FSM context external to the FSM
     * @param passTransition
     *          Pass transition
     * @param failTransition
     *          Fail transition
     */
    public OnSipInviteAction(SiprecRSServiceUAFsmContext fsmContext,
        FsmTransition passTransition, FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        suaContext = this.fsmContext.suaContext;
        sipServerTxn = null;
    }

    /**
     * Cleanup variant of fail. It terminates the sessions, closes the pipes in the context's
     * vector and empties both maps before taking the fail transition. Code paths that have not yet
     * created any of this state call super.fail instead.
     */
    @Override
    protected FsmTransition fail(RequestEvent event) {

        if (fsmContext.sessionManager != null) {
            fsmContext.sessionManager.terminateAllSessions();
            fsmContext.sessionManager = null;
        }

        if (fsmContext.rtpPipeVector != null) {
            for (RtpPacketPipe rtpPipe : fsmContext.rtpPipeVector) {
                try {
                    rtpPipe.close();
                } catch (IOException ioEx) { /* ignore */
                }
            }
        }

        fsmContext.rtpBrokerMap.clear();
        fsmContext.audioMediaFormatMap.clear();

        return super.fail(event);
    }

    @Override
    public FsmTransition execute(RequestEvent event) {

        // A missing transaction means no response can be sent, so the plain fail is used.
        sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
        if (sipServerTxn == null) {
            return super.fail(event);
        }

        fsmContext.sipDialog = sipServerTxn.getDialog();
        /*
         * Note that when using automatic dialog support, the above will always
         * be non null for requests with dialog creating methods (e.g. INVITE).
         * Therefore, we check that the UA is configured properly.
         */
        if (fsmContext.sipDialog == null) {
            // Logged without the call ID, because this is a configuration problem rather than a
            // per-call one.
            logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");
            return super.fail(event);
        }

        // Ringing is sent before the body is examined. If it cannot be sent, nothing has been set
        // up yet, so no cleanup is needed.
        Response sipResponse =
            suaContext.sipHelper.sendResponse(Response.RINGING, sipServerTxn,
                fsmContext.sipToTag, fsmContext.sipHeaders);
        if (sipResponse == null) {
            return super.fail(event);
        }

        Request sipRequest = event.getRequest();
        SIPRequest sipRequestExt = (SIPRequest)sipRequest;
        MultipartMimeContent multipartContent = null;
        try {
            // A body that is not parseable multipart gets 400 Bad Request.
            multipartContent = sipRequestExt.getMultipartMimeContent();
        } catch (ParseException e) {
            LogUtility.error(logger, fsmContext.sipCallId,
                "Cannot extract multipart content from INVITE", e);
            suaContext.sipHelper.sendResponse(Response.BAD_REQUEST,
                sipServerTxn);
            return fail(event);
        }

        // Reset so that descriptions from an earlier call on this context cannot satisfy the
        // checks below.
        fsmContext.offerSd = null;
        fsmContext.answerSd = null;
        RecordingSession xmlRs = null;
        Iterator<Content> cItr = multipartContent.getContents();
        @SuppressWarnings("rawtypes")
        Content c = null;
        ContentTypeHeader contentTypeHeader = null;
        // Parts whose subtype is neither sdp nor rs-metadata(+xml) are ignored. A second sdp part
        // replaces the first. Any part that fails to parse ends the call with 415 Unsupported
        // Media Type.
        while (cItr.hasNext()) {
            c = cItr.next();
            contentTypeHeader = c.getContentTypeHeader();
            if ("sdp"
                .compareTo(contentTypeHeader.getContentSubType()) == 0) {
                try {
                    fsmContext.offerSd =
                        suaContext.sdpHelper
                            .getSessionDescription((String)c.getContent());
                } catch (SdpParseException e) {
                    LogUtility.error(logger, fsmContext.sipCallId,
                        "Invalid SD offer", e);
                    suaContext.sipHelper.sendResponse(
                        Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
                    return fail(event);
                }
            } else if ("rs-metadata".compareTo(
                contentTypeHeader.getContentSubType()) == 0
                || "rs-metadata+xml".compareTo(
                    contentTypeHeader.getContentSubType()) == 0) {
                try {
                    xmlRs =
                        SiprecXmlUtility.getRecordingSession(
                            (String)c.getContent());
                } catch (SiprecException e) {
                    LogUtility.error(logger, fsmContext.sipCallId,
                        "Invalid SIPrec metadata", e);
                    suaContext.sipHelper.sendResponse(
                        Response.UNSUPPORTED_MEDIA_TYPE, sipServerTxn);
                    return fail(event);
                }
            }
        }
        // Metadata alone is not enough; an offer is required, otherwise 400 Bad Request is sent.
        if (fsmContext.offerSd == null) {
            LogUtility.error(logger, fsmContext.sipCallId, "Missing SDP offer");
            suaContext.sipHelper.sendResponse(Response.BAD_REQUEST,
                sipServerTxn);
            return fail(event);
        }

        try {
            // Failure to derive an answer from a valid offer is treated as a server fault (500)
            // rather than a client error.
            fsmContext.answerSd =
                suaContext.sdpHelper
                    .getAnswerSessionDescription(fsmContext.offerSd);
        } catch (SdpException e) {
            LogUtility.error(logger, fsmContext.sipCallId,
                "Cannot create an SD answer", e);
            suaContext.sipHelper.sendResponse(
                Response.SERVER_INTERNAL_ERROR, sipServerTxn);
            return fail(event);
        }

        /* Create and open RTP ports. */
        try {
            // The pipes come from the answer, so their local ports and labels are the ones this UA
            // will advertise in the 200 OK.
            fsmContext.rtpPipeVector =
                suaContext.sdpHelper.getRtpPacketPipes(fsmContext.answerSd);
        } catch (SdpException e) {
            LogUtility.error(logger, fsmContext.sipCallId,
                "Cannot create RTP streams", e);
            suaContext.sipHelper.sendResponse(
                Response.SERVER_INTERNAL_ERROR, sipServerTxn);
            return fail(event);
        }
        // Cleared before refilling so that entries from a previous call cannot mix with this
        // call's labels.
        fsmContext.rtpBrokerMap.clear();
        fsmContext.audioMediaFormatMap.clear();
        for (RtpPacketPipe rtpPipe : fsmContext.rtpPipeVector) {
			/*
			 * SIPREC requires that the label attribute be present and identify
			 * the stream being captured.
			 */
            RtpAudioPacketPipe audioRtpPipe = (RtpAudioPacketPipe)rtpPipe;
            // The label is the key for both maps and the stream identity in the metadata, so an
            // unlabelled stream rejects the whole INVITE with 400. Earlier pipes may already be
            // open, and fail closes them.
            if (audioRtpPipe.getLabel() == null) {
                LogUtility.error(logger, fsmContext.sipCallId,
                    "Media description with Missing lable is SDP");
                suaContext.sipHelper.sendResponse(Response.BAD_REQUEST,
                    sipServerTxn);
                return fail(event);
            }
            try {
                // The pipe is opened before its listener is set, so any packets that arrive in
                // between are not routed to this broker.
                audioRtpPipe.open();
                /* Assign packet listener to start handling RTP packets ASAP. */
                final RtpPacketBroker rtpBroker = new RtpPacketBroker();
                // A jitter buffer size of 0 suggests packets go out without being held for
                // reordering; each packet is accepted and then published straight away.
                rtpBroker.setRtpJitterBufferSize(0);
                audioRtpPipe.setRtpPacketListener(
                    new RtpPacketListener() {
                        @Override
                        public void handleRtpPacket(RtpPacket rtpPacket) {
                            // Accept and publish have separate catch blocks, so a failed accept
                            // still tries to publish, and neither error stops later packets.
                            try {
                                rtpBroker.accept(rtpPacket);
                            } catch (RtpException rtpEx) {
                                LogUtility.error(logger, fsmContext.sipCallId,
                                    "Failed to add to RTP jitter buffer", rtpEx);
                            }
                            try {
                                rtpBroker.publish(false);
                            } catch (RtpException rtpEx) {
                                LogUtility.error(logger, fsmContext.sipCallId,
                                    "Failed to read from RTP jitter buffer",
                                    rtpEx);
                            }
                        }
                    });
                // Both maps use the label as key, so two pipes with the same label leave only the
                // later one in each map.
                fsmContext.rtpBrokerMap.put(
                    audioRtpPipe.getLabel(), rtpBroker);
                fsmContext.audioMediaFormatMap.put(
                    audioRtpPipe.getLabel(), audioRtpPipe.getAudioMediaFormat());
            } catch (IOException e) {
                // An open failure reports the pipe's local port and answers 500. The fail override
                // then closes this and every other pipe in the vector.
                LogUtility.error(logger, fsmContext.sipCallId,
                    "Failed to start RTP service on port "
                        + rtpPipe.getLocalSocketAddress().getPort(),
                    e);
                suaContext.sipHelper.sendResponse(
                    Response.SERVER_INTERNAL_ERROR, sipServerTxn);
                return fail(event);
            }
        }

        /*
         * If the request includes SIPREC metadata, start session handling
         * with it.
         */
        if (xmlRs != null) {
            // The session start time defaults to the time of receipt, and the request's Date
            // header replaces it when present.
            Date rsStartTime = new Date();
            SIPDateHeader dateHeader =
                (SIPDateHeader)sipRequest.getHeader("Date");

            if (dateHeader != null && dateHeader.getDate() != null) {
                rsStartTime = dateHeader.getDate().getTime();
            }
            // The manager context holds the same map instances as the FSM context, not copies, so
            // later clears in teardown empty the manager's maps too.
            SiprecSessionManagerContext smContext =
                new SiprecSessionManagerContext();
            // The SIP call ID doubles as the recording-session ID passed to the manager.
            smContext.rsSessionId = fsmContext.sipCallId;
            smContext.rtpBrokerMap = fsmContext.rtpBrokerMap;
            smContext.audioMediaFormatMap = fsmContext.audioMediaFormatMap;
            smContext.sessionTopicSender = suaContext.sessionTopicSender;
            smContext.sessionTopicSeqNoGenerator =
                suaContext.sessionTopicSeqNoGenerator;
            // The manager is stored in the context before handleMetadata runs, so if that call
            // fails, fail can still terminate it.
            fsmContext.sessionManager = new SiprecSessionManager(smContext);

			/* Notify session manager of SIPREC metadata. */
            try {
                fsmContext.sessionManager.handleMetadata(xmlRs, rsStartTime);
            } catch (SiprecException e) {
				LogUtility.error(logger, fsmContext.sipCallId,
						"Failed to initaite session handling", e);
                suaContext.sipHelper.sendResponse(
                    Response.SERVER_INTERNAL_ERROR, sipServerTxn);
                return fail(event);
            }
        }

        /* Confirm SIP conversation. */
        sipResponse =
            suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn,
                fsmContext.sipToTag, fsmContext.sipHeaders,
                fsmContext.answerSd);
        // A failed 200 OK takes the plain fail, so the opened pipes and the session manager stay
        // in the context.
        if (sipResponse == null) {
            return super.fail(event);
        }

        return pass(event);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
        // A throwable raised before the transaction is looked up leaves sipServerTxn holding
        // whatever the last execute stored, or null.
        suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
            sipServerTxn);

        // Uses the cleanup variant, so anything partly set up before the throwable is released.
        return fail(event);
    }
}
