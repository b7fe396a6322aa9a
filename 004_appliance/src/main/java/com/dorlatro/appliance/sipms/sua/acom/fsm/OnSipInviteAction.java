/*
 * Handles an incoming SIP INVITE: it sends 180 Ringing, then either answers an SDP offer carried
 * in the request or, when the body is empty, builds its own offer, and finally accepts with 200
 * OK. In the offer case it parses the offer, builds an answer, opens exactly one RTP audio pipe
 * and routes its packets to a new AcomSessionManager. All results (dialog, offer and answer
 * descriptions, portsSd, pipe, session manager) are stored in the shared fsm context for the ACK,
 * read and release actions that follow. Offer and media failures send an error response and call
 * fail, which also ends the session; transaction, dialog, Ringing and OK failures go straight to
 * the base fail.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.appliance.sipms.rtp.RtpAudioPacketPipe;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.acom.sm.AcomSessionManager;
import com.dorlatro.appliance.sipms.sua.acom.sm.AcomSessionManagerContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.Vector;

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
  private static Logger logger = LoggerFactory.getLogger(OnSipInviteAction.class);

  private AcomRecordingServiceUAFsmContext fsmContext;

  private SipServiceUAContext suaContext;

  /**
   * Kept in a field rather than a local so onThrowable can reply on the transaction obtained by
   * the latest execute.
   */
  private ServerTransaction sipServerTxn;

  public OnSipInviteAction(AcomRecordingServiceUAFsmContext fsmContext) {
    // Builds the action with null pass and fail transitions, handing both to the base class.
    this(fsmContext, null, null);
  }

  public OnSipInviteAction(AcomRecordingServiceUAFsmContext fsmContext,
      FsmTransition passTransition, FsmTransition failTransition) {
    super(passTransition, failTransition);

    this.fsmContext = fsmContext;

    this.suaContext = this.fsmContext.suaContext;
  }

  /**
   * Every this.fail path runs EndProcessingAction with INTERNAL_ERROR before the base result, so
   * session resources are torn down; paths that call super.fail skip this step.
   */
  @Override
  protected FsmTransition fail(RequestEvent event) {
    /*
     * End processing of the session with an internal error.
     */
    EndProcessingAction endAction = new EndProcessingAction(this.fsmContext);
    endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
    endAction.execute();

    return super.fail(event);
  }

  @Override
  public FsmTransition execute(RequestEvent event) {
    /*
     * Get the server transaction for the request.
     */
    this.sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
    // Without a server transaction no response can be sent, so the action fails without ending the
    // session.
    if (this.sipServerTxn == null) {
      return super.fail(event);
    }

    // The dialog is stored in the context for later actions; a null dialog is treated as a stack
    // configuration error.
    this.fsmContext.sipDialog = this.sipServerTxn.getDialog();
    if (this.fsmContext.sipDialog == null) {
      logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");
      return super.fail(event);
    }

    // The Ringing response reuses the context's To tag and headers so later responses belong to
    // the same dialog.
    Response sipResponse = this.suaContext.sipHelper.sendResponse(Response.RINGING,
        this.sipServerTxn, this.fsmContext.sipToTag, this.fsmContext.sipHeaders);
    if (sipResponse == null) {
      return super.fail(event);
    }

    /*
     * Process the SDP offer, if the INVITE carries one.
     */
    Request sipRequest = event.getRequest();
    ContentLengthHeader contentLengthHeader =
        (ContentLengthHeader) sipRequest.getHeader(ContentLengthHeader.NAME);
    // A body means the caller made the offer and media is set up now; an empty body means this UA
    // offers in the 200 OK and the answer must come in the ACK.
    if (contentLengthHeader.getContentLength() > 0) {
      ContentTypeHeader contentTypeHeader =
          (ContentTypeHeader) sipRequest.getHeader(ContentTypeHeader.NAME);
      // The check is exact and case-sensitive: a subtype of "sdp" passes, while "SDP" or "json"
      // gets 415 Unsupported Media Type.
      if ("sdp".compareTo(contentTypeHeader.getContentSubType()) != 0) {
        this.suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, this.sipServerTxn);
        return this.fail(event);
      }

      byte[] sdpContent = sipRequest.getRawContent();
      try {
        // The raw body bytes are decoded with the platform default charset before parsing.
        this.fsmContext.offerSd = this.suaContext.sdpHelper
            .getSessionDescription(new String((sdpContent)));
      } catch (SdpParseException e) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Invalid SDP offer", e);
        this.suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, this.sipServerTxn);
        return this.fail(event);
      }
      try {
        /*
         * Create the SD answer from the SD offer.
         */
        this.fsmContext.answerSd =
            this.suaContext.sdpHelper.getAnswerSessionDescription(this.fsmContext.offerSd);
        // portsSd records which description holds the reserved media ports, so
        // ReleaseRtpPortsAction can free them if no pipe is ever created.
        this.fsmContext.portsSd = this.fsmContext.answerSd;
      } catch (SdpException e) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create an SD answer", e);
        this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
        return this.fail(event);
      }

      /*
       * Generate media endpoints.
       */
      try {
        Vector<RtpPacketPipe> rtpPipeVector =
            this.suaContext.sdpHelper.getRtpPacketPipes(this.fsmContext.answerSd);
        // Only a single media stream is accepted; for example an offer with audio and video yields
        // two pipes and is refused with 415.
        if (rtpPipeVector.size() != 1) {
          LogUtility.error(logger, this.fsmContext.sipCallId,
              "Unsupported number of media streams: " + rtpPipeVector.size());
          this.suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, this.sipServerTxn);
          return this.fail(event);
        }
        // The one pipe is cast to RtpAudioPacketPipe, since its audio format is needed for the
        // session manager below.
        this.fsmContext.rtpPacketPipe = (RtpAudioPacketPipe) rtpPipeVector.get(0);
      } catch (SdpException e) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create RTP pipes", e);
        this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
        return this.fail(event);
      }

      try {
        // The pipe is opened before the 200 OK is sent, so an open failure can still be answered
        // with 500 on the same transaction.
        this.fsmContext.rtpPacketPipe.open();
      } catch (IOException e) {
        LogUtility.error(logger, this.fsmContext.sipCallId,
            "Failed to start RTP service on port "
                + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(),
            e);
        this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
        return this.fail(event);
      }

      /*
       * Create sink for RTP packets.
       */
      AcomSessionManagerContext smContext = new AcomSessionManagerContext();
      smContext.callId = this.fsmContext.sipCallId;
      smContext.audioMediaFormat = this.fsmContext.rtpPacketPipe.getAudioMediaFormat();
      smContext.sessionTopicSender = this.suaContext.sessionTopicSender;
      smContext.sessionTopicSeqNoGenerator = this.suaContext.sessionTopicSeqNoGenerator;
      this.fsmContext.sessionManager = new AcomSessionManager(smContext);
      this.fsmContext.rtpPacketPipe.setRtpPacketListener(this.fsmContext.sessionManager);
    } else {
      try {
        /*
         * Create offer SD.
         */
        this.fsmContext.offerSd = this.suaContext.sdpHelper.getOfferSessionDescription();
        // In the no-body branch the offer holds the reserved ports, and no pipe exists until the
        // ACK supplies the answer.
        this.fsmContext.portsSd = this.fsmContext.offerSd;
      } catch (SdpException e) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Cannot create an SDP offer", e);
        this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
        return this.fail(event);
      }
    }

    /*
     * Accept the call.
     */
    sipResponse =
        this.suaContext.sipHelper.sendResponse(Response.OK, this.sipServerTxn, this.fsmContext.sipToTag, this.fsmContext.sipHeaders,
            this.fsmContext.answerSd != null ? this.fsmContext.answerSd : this.fsmContext.offerSd);
    // The 200 OK carries answerSd when the INVITE had an offer, otherwise this UA's own offer; if
    // it cannot be sent the action fails without ending the session.
    if (sipResponse == null) {
      return super.fail(event);
    }

    return this.pass(event);
  }

  /**
   * Replies 500 on the stored transaction, then runs fail so the session is ended with
   * INTERNAL_ERROR.
   */
  @Override
  public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
    this.suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, this.sipServerTxn);
    return this.fail(event);
  }
}
