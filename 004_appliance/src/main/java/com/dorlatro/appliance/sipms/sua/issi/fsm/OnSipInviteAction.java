/*
 * Handles an initial INVITE for the recording user agent. It binds the server transaction and
 * dialog, adds a Contact header built from the Request-URI, seeds a new session manager context
 * from the From and To headers, and sends 180 Ringing. It then takes the SDP offer from the
 * multipart body, derives an answer and an RTP packet pipe from it, opens the pipe, attaches a new
 * IssiSessionManager as its packet listener and replies 200 OK with the answer. Each result is
 * stored in the shared fsmContext for later actions to read.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.issi.sm.IssiSessionManager;
import com.dorlatro.appliance.sipms.sua.issi.sm.IssiSessionManagerContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.protocol.issi.sip.message.IssiConditionCode;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.header.WarningHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInviteAction extends FsmPassFailAction<RequestEvent> {
    private static Logger logger = LoggerFactory.getLogger(OnSipInviteAction.class);

    private IssiRecordingServiceUAFsmContext fsmContext;

    private SipServiceUAContext suaContext;

    private ServerTransaction sipServerTxn;

    public OnSipInviteAction(IssiRecordingServiceUAFsmContext fsmContext) {
        this(fsmContext, null, null);
    }

    /**
     * The one-argument constructor leaves both transitions null; suaContext is read once from
     * fsmContext, so fsmContext.suaContext must already be set.
     */
    public OnSipInviteAction(IssiRecordingServiceUAFsmContext fsmContext, FsmTransition passTransition,
            FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.suaContext = fsmContext.suaContext;
    }

    /**
     * Error path that ends the call: it runs an EndProcessingAction with INTERNAL_ERROR before
     * returning the fail transition. Paths in execute that return super.fail skip this end
     * processing.
     */
    protected FsmTransition fail(RequestEvent argument) {
        EndProcessingAction endAction = new EndProcessingAction(this.fsmContext);
        endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
        endAction.execute();
        return super.fail(argument);
    }

    public FsmTransition execute(RequestEvent event) {
        // Without a server transaction nothing can be answered, so the action fails with no
        // response and no end processing.
        this.sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
        if (this.sipServerTxn == null) {
            return super.fail(event);
        }

        // The dialog comes from the transaction and exists only when the stack runs with automatic
        // dialog support, hence the log text.
        this.fsmContext.sipDialog = this.sipServerTxn.getDialog();
        if (this.fsmContext.sipDialog == null) {
            logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");
            return super.fail(event);
        }

        Request sipRequest = event.getRequest();

        URI uri = sipRequest.getRequestURI();
        // The Contact sent in the 180 and 200 responses is the Request-URI the caller targeted; it
        // is appended to the shared header list that both responses use.
        Address contactAddress = this.suaContext.sipHelper.getSipAddressFactory().createAddress(uri);
        ContactHeader contactHeader = this.suaContext.sipHelper.getSipHeaderFactory().createContactHeader(
                contactAddress);
        this.fsmContext.sipHeaders.add(contactHeader);

        FromHeader fromHeader = (FromHeader) sipRequest.getHeader(FromHeader.NAME);
        ToHeader toHeader = (ToHeader) sipRequest.getHeader(ToHeader.NAME);

        // Requires fsmContext.sipCallId to be set beforehand; the session manager built later
        // takes the call id, both addresses, the topic sender and the sequence generator from this
        // context.
        this.fsmContext.smContext = new IssiSessionManagerContext();
        this.fsmContext.smContext.sipCallId = this.fsmContext.sipCallId;
        this.fsmContext.smContext.sipFromAddress = fromHeader.getAddress();
        this.fsmContext.smContext.sipToAddress = toHeader.getAddress();
        this.fsmContext.smContext.sessionTopicSender = this.suaContext.sessionTopicSender;
        this.fsmContext.smContext.sessionTopicSeqNoGenerator = this.suaContext.sessionTopicSeqNoGenerator;

        // 180 Ringing goes out before the body is examined, so each later failure sends a final
        // error response on this same transaction.
        Response sipResponse = this.suaContext.sipHelper.sendResponse(Response.RINGING, this.sipServerTxn,
                this.fsmContext.sipToTag, this.fsmContext.sipHeaders);
        if (sipResponse == null) {
            return super.fail(event);
        }

        SIPRequest sipRequestExt = (SIPRequest) sipRequest;
        MultipartMimeContent multipartContent = null;

        try {
            multipartContent = sipRequestExt.getMultipartMimeContent();
        } catch (ParseException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot extract multipart content from INVITE", e);
            this.suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, this.sipServerTxn);
            return this.fail(event);
        }

        // Walks every body part and parses only parts whose subtype is exactly sdp; the comparison
        // is case-sensitive, and with several sdp parts the last one parsed becomes the offer.
        @SuppressWarnings("unchecked")
        Iterator<Content> contentItr = multipartContent.getContents();
        while (contentItr.hasNext()) {
            Content contentPart = contentItr.next();
            ContentTypeHeader contentTypeHeader = contentPart.getContentTypeHeader();

            if ("sdp".compareTo(contentTypeHeader.getContentSubType()) == 0) {
                try {
                    this.fsmContext.offerSd = this.suaContext.sdpHelper.getSessionDescription((String) contentPart
                            .getContent());
                } catch (SdpParseException e) {
                    LogUtility.error(logger, this.fsmContext.sipCallId, "Invalid SD offer", e);
                    this.suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, this.sipServerTxn);
                    return this.fail(event);
                }
            } else if ("x-tia-p25-issi".compareTo(contentTypeHeader.getContentSubType()) == 0) {
                // ISSI parts are ignored
            }
        }

        // An INVITE with no sdp part is rejected with 400 Bad Request.
        if (this.fsmContext.offerSd == null) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Missing SDP offer");
            this.suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, this.sipServerTxn);
            return this.fail(event);
        }

        try {
            this.fsmContext.answerSd = this.suaContext.sdpHelper
                    .getIssiAnswerSessionDescription(this.fsmContext.offerSd);
        } catch (SdpException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create an SD answer", e);
            this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
            return this.fail(
                    event);
        }

        // The pipe is built from the answer, so the answer must be stored first; a null result, as
        // opposed to an exception, is handled below.
        try {
            this.fsmContext.rtpPacketPipe = this.suaContext.sdpHelper.getIssiRtpPacketPipe(this.fsmContext.answerSd);
        } catch (SdpException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create RTP pipes", e);
            this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
            return this.fail(
                    event);
        }

        // Cannot set up RTP - send 606 with a Warning header
        if (this.fsmContext.rtpPacketPipe == null) {
            LogUtility.warn(logger, this.fsmContext.sipCallId,
                    "Cannot create RTP pipes - not enough RTP ports");

            // The Warning uses code 399 with the Request-URI as agent text; if it cannot be built,
            // the rejection is still sent without it.
            List<Header> sipHeaders = new ArrayList<Header>();
            try {
                WarningHeader warningHeader = this.suaContext.sipHelper.getSipHeaderFactory().createWarningHeader(
                        sipRequest.getRequestURI().toString(), 399, new IssiConditionCode(12).toString());
                sipHeaders.add(warningHeader);
            } catch (InvalidArgumentException | ParseException e) {
                LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create a Warning header", e);
            }

            // This rejection uses a freshly generated To tag instead of fsmContext.sipToTag, and
            // carries only the Warning header rather than the shared list that holds the Contact.
            this.suaContext.sipHelper.sendResponse(Response.NOT_ACCEPTABLE_HERE, this.sipServerTxn,
                    Utils.getInstance().generateTag(), sipHeaders);
            return this.fail(
                    event);
        }

        try {
            this.fsmContext.rtpPacketPipe.open();
        } catch (IOException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to start RTP service on port "
                    + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
            this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
            return this.fail(
                    event);
        }

        // The session manager is created only after the pipe has opened, then registered as the
        // pipe's packet listener.
        this.fsmContext.sessionManager = new IssiSessionManager(this.fsmContext.smContext);
        this.fsmContext.rtpPacketPipe.setRtpPacketListener(this.fsmContext.sessionManager);

        // The 200 OK carries the answer SDP, the same To tag as the 180 and the shared headers. If
        // it cannot be sent, super.fail is used, so no end processing runs.
        sipResponse = this.suaContext.sipHelper.sendResponse(Response.OK, this.sipServerTxn,
                this.fsmContext.sipToTag, this.fsmContext.sipHeaders, this.fsmContext.answerSd);
        if (sipResponse == null) {
            return super.fail(event);
        }

        return this.pass(event);
    }

    /**
     * Any throwable escaping execute is logged, answered with 500 on the stored transaction and
     * routed through fail so end processing runs.
     */
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
        this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
        return this.fail(
                event);
    }
}
