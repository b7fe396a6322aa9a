/*
 * Handles a BYE in a SIPREC recording call. If the body carries SIPREC metadata, it gives that
 * metadata to the session manager as the final state. It then terminates the sessions, closes the
 * RTP pipes, clears the broker map and answers 200 OK. Any outcome after a server transaction is
 * found, even a failure to send OK, ends in the pass transition, so the UA still returns to idle.
 * Only a missing transaction or an unexpected throwable leads to fail.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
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

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes an observed SIP BYE message.
 *
 */
class OnSipByeAction extends FsmPassFailAction<RequestEvent> {
    private static Logger logger =
        LoggerFactory.getLogger(OnSipByeAction.class);

    private SiprecRSServiceUAFsmContext fsmContext;
    private SipServiceUAContext suaContext;

    /**
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM
     */
    public OnSipByeAction(SiprecRSServiceUAFsmContext fsmContext) {
        // The null pass and fail transitions are handed to FsmPassFailAction as they are.
        this(fsmContext, null, null);
    }

    /**
     * Create action object.
     * 
     * @param fsmContext
     *      FSM context external to the FSM
     * @param passTransition
     *      Pass transition
     * @param failTransition
     *      Fail transition
     */
    public OnSipByeAction(SiprecRSServiceUAFsmContext fsmContext,
        FsmTransition passTransition, FsmTransition failTransition) {
        super(passTransition, failTransition);
        this.fsmContext = fsmContext;
        suaContext = this.fsmContext.suaContext;
    }

    @Override
    public FsmTransition execute(RequestEvent event) {

        ServerTransaction sipServerTxn =
            suaContext.sipHelper.getServerTransaction(event);
        // No response is possible without a transaction, and no cleanup is done on this path.
        if (sipServerTxn == null) {
            return super.fail(event);
        }

        Request sipRequest = event.getRequest();
        RecordingSession xmlRs = null;
        ContentLengthHeader contentLengthHeader =
            (ContentLengthHeader)sipRequest.getHeader("Content-Length");
        // The body is inspected only when Content-Length is positive; a BYE without a body skips
        // straight to teardown.
        if (contentLengthHeader.getContentLength() > 0) {
            SIPRequest sipRequestExt = (SIPRequest)sipRequest;
            MultipartMimeContent multipartContent = null;
            try {
                // A body that cannot be parsed as multipart is logged and treated as having no
                // metadata, so teardown still proceeds.
                multipartContent = sipRequestExt.getMultipartMimeContent();
            } catch (ParseException e) {
                LogUtility.error(logger, fsmContext.sipCallId,
                    "Cannot extract multipart content from BYE", e);
            }
            if (multipartContent != null) {
                Iterator<Content> cItr = multipartContent.getContents();
                @SuppressWarnings("rawtypes")
                Content c = null;
                ContentTypeHeader contentTypeHeader = null;
                // Every part is checked. If several metadata parts parse, the last one wins; a
                // part that fails to parse keeps the earlier value.
                while (cItr.hasNext()) {
                    c = cItr.next();
                    contentTypeHeader = c.getContentTypeHeader();
                    // compareTo equals 0 only on an exact, case-sensitive match, so a subtype of
                    // rs-metadata or rs-metadata+xml matches, while RS-METADATA does not.
                    if ("rs-metadata".compareTo(
                            contentTypeHeader.getContentSubType()) == 0
                        || "rs-metadata+xml".compareTo(
                            contentTypeHeader.getContentSubType()) == 0) {
                        try {
                            xmlRs =
                                SiprecXmlUtility.getRecordingSession(
                                    (String)c.getContent());
                        } catch (SiprecException e) {
                            LogUtility.error(logger, fsmContext.sipCallId,
                                "Invalid SIPrec metadata in BYE", e);
                        }
                    }
                }
            }
        }

        /* Try to extract final media information from SIPREC metadata. */
        if (xmlRs != null && fsmContext.sessionManager != null) {
            // The timestamp defaults to the local time of receipt and is replaced by the request's
            // Date header when one is present and parsed.
            Date rsTimeStamp = new Date();
            SIPDateHeader dateHeader =
                (SIPDateHeader)sipRequest.getHeader("Date");
            if (dateHeader != null && dateHeader.getDate() != null) {
                rsTimeStamp = dateHeader.getDate().getTime();
            }
            try {
                // A metadata failure is only logged, because the sessions are terminated right
                // after either way.
                fsmContext.sessionManager.handleMetadata(xmlRs, rsTimeStamp);
            } catch (SiprecException e) {
                LogUtility.error(logger, fsmContext.sipCallId,
                    "Failed to finalise session handling", e);
            }
        }

        /* Terminate session handling. */
        if (fsmContext.sessionManager != null) {
            // Nulling the manager makes a later EndProcessingAction or INVITE failure path skip
            // termination.
            fsmContext.sessionManager.terminateAllSessions();
            fsmContext.sessionManager = null;
        }

        /* Terminate RTP streams, ignore returned exceptions. */
        if (fsmContext.rtpPipeVector != null) {
            for (RtpPacketPipe rtpPipe : fsmContext.rtpPipeVector) {
                try {
                    rtpPipe.close();
                } catch (IOException ioEx) {
                    /* ignore */
                }
            }
        }
        // Only the broker map is cleared here; the media-format map is left for the next INVITE,
        // which clears both.
        fsmContext.rtpBrokerMap.clear();

        /* Confirm end of SIP conversation. */
        Response sipResponse = null;
        if (sipServerTxn != null) {
            sipResponse =
                suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn,
                    fsmContext.sipToTag, fsmContext.sipHeaders);
        }

        // The failure is logged, but the pass transition is still taken.
        if (sipServerTxn == null || sipResponse == null) {
            /* Log error and still let the UA return to an idle state. */
            LogUtility.error(logger, fsmContext.sipCallId,
                "Could not send OK for BYE");
        }

        return pass(event);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);

        // Only an unexpected throwable turns BYE handling into the fail transition.
        return fail(event);
    }
}
