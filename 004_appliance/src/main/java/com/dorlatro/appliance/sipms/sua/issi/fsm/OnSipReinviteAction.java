/*
 * Handles a re-INVITE on an established call. It tears down any current RTP pipe and session
 * manager, then renegotiates media from the new SDP offer the same way the initial INVITE does and
 * answers 200 OK. Unlike the initial INVITE, no 180 is sent, no Contact is added and the dialog is
 * not re-read. A null pipe is accepted here, and the session manager context built for the first
 * INVITE is reused.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.issi.sm.IssiSessionManager;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.io.IOException;
import java.text.ParseException;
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

class OnSipReinviteAction extends FsmPassFailAction<RequestEvent> {
    private static Logger logger = LoggerFactory.getLogger(OnSipReinviteAction.class);

    private IssiRecordingServiceUAFsmContext fsmContext;

    private SipServiceUAContext suaContext;

    private ServerTransaction sipServerTxn;

    public OnSipReinviteAction(IssiRecordingServiceUAFsmContext fsmContext) {
        this(fsmContext, null, null);
    }

    public OnSipReinviteAction(IssiRecordingServiceUAFsmContext fsmContext, FsmTransition passTransition,
            FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        this.suaContext = fsmContext.suaContext;
    }

    /**
     * Errors after teardown end the whole call: an EndProcessingAction with INTERNAL_ERROR runs
     * before the fail transition is returned.
     */
    protected FsmTransition fail(RequestEvent argument) {
        EndProcessingAction endAction = new EndProcessingAction(this.fsmContext);
        endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
        endAction.execute();
        return super.fail(argument);
    }

    public FsmTransition execute(RequestEvent event) {
        // Teardown order is a final read before close, the port returned to rtpAddressAllocator,
        // then the old session ended with NORMAL. This relies on sessionManager being set whenever
        // rtpPacketPipe is.
        if (this.fsmContext.rtpPacketPipe != null) {
            try {
                this.fsmContext.rtpPacketPipe.read(); // Flush all in-flight packets
            } catch (IOException e) {
                LogUtility.error(logger, this.fsmContext.sipCallId,
                        "Failed to flush RTP service on port "
                                + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
            }
            // Read and close errors are only logged; the port is released regardless.
            try {
                this.fsmContext.rtpPacketPipe.close();
            } catch (IOException e) {
                LogUtility.error(logger, this.fsmContext.sipCallId,
                        "Failed to close RTP service on port "
                                + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
            }

            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, this.fsmContext.sipCallId,
                        "Releasing RTP port: " + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort());
            }
            this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(this.fsmContext.rtpPacketPipe
                    .getLocalSocketAddress());
            this.fsmContext.rtpPacketPipe = null;

            this.fsmContext.sessionManager.endSession(SessionEndReason.NORMAL);
            this.fsmContext.sessionManager = null;
        }
        // Cleared even when no pipe existed, so a later ReleaseRtpPortsAction does not release
        // ports named in the previous answer.
        this.fsmContext.answerSd = null;

        // A missing transaction fails through super.fail with no response and no end processing.
        this.sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
        if (this.sipServerTxn == null) {
            return super.fail(event);
        }

        Request sipRequest = event.getRequest();

        SIPRequest sipRequestExt = (SIPRequest) sipRequest;
        MultipartMimeContent multipartContent = null;

        try {
            multipartContent = sipRequestExt.getMultipartMimeContent();
        } catch (ParseException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot extract multipart content from INVITE", e);
            this.suaContext.sipHelper.sendResponse(Response.BAD_REQUEST, this.sipServerTxn);
            return this.fail(event);
        }

        // Reset so an offer from the previous negotiation cannot satisfy the missing-offer check
        // below.
        this.fsmContext.offerSd = null;
        @SuppressWarnings("unchecked")
        Iterator<Content> contentItr = multipartContent.getContents();
        while (contentItr.hasNext()) {
            Content contentPart = contentItr.next();
            ContentTypeHeader contentTypeHeader = contentPart.getContentTypeHeader();

            // As in the initial INVITE, the subtype match is exact and case-sensitive, and the
            // last sdp part parsed wins.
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

        try {
            this.fsmContext.rtpPacketPipe = this.suaContext.sdpHelper.getIssiRtpPacketPipe(this.fsmContext.answerSd);
        } catch (SdpException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create RTP pipes", e);
            this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
            return this.fail(
                    event);
        }

        // A null pipe is not rejected: the call continues with no pipe and no session manager, and
        // the 200 OK still carries the answer.
        if (this.fsmContext.rtpPacketPipe != null) {
            try {
                this.fsmContext.rtpPacketPipe.open();
            } catch (IOException e) {
                LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to start RTP service on port "
                        + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
                this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
                return this.fail(
                        event);
            }

            // A fresh session manager is built for each re-INVITE from the smContext of the
            // original INVITE.
            this.fsmContext.sessionManager = new IssiSessionManager(this.fsmContext.smContext);
            this.fsmContext.rtpPacketPipe.setRtpPacketListener(this.fsmContext.sessionManager);
        }

        // The response reuses the To tag and the shared headers, which include the Contact added
        // by the initial INVITE.
        Response sipResponse = this.suaContext.sipHelper.sendResponse(Response.OK, this.sipServerTxn,
                this.fsmContext.sipToTag, this.fsmContext.sipHeaders, this.fsmContext.answerSd);
        if (sipResponse == null) {
            return super.fail(event);
        }

        return this.pass(event);
    }

    /**
     * Logs the throwable, sends 500 on the stored transaction and ends processing through fail.
     */
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
        this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
        return this.fail(
                event);
    }
}
