package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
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
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the initial INVITE. It sends 180 Ringing and reads the session meta data. If the INVITE
 * carries an SDP offer, it answers it and opens the RTP streams; otherwise it makes its own offer.
 * It then announces the session on the session topic and sends 200 OK with the answer or offer.
 */
class OnSipInviteAction extends FsmPassFailAction<RequestEvent>
{
  private static Logger logger =
      LoggerFactory.getLogger(OnSipInviteAction.class);


  private SipRecordingServiceUAFsmContext fsmContext;
  private SipServiceUAContext suaContext;

  private ServerTransaction sipServerTxn;


  public OnSipInviteAction(
      SipRecordingServiceUAFsmContext fsmContext)
  {
    this(fsmContext, null, null);
  }


  public OnSipInviteAction(
      SipRecordingServiceUAFsmContext fsmContext,
      FsmTransition passTransition,
      FsmTransition failTransition )
  {
    super(passTransition, failTransition);
    this.fsmContext = fsmContext;
    this.suaContext = this.fsmContext.suaContext;
  }


  /**
   * Used only once session meta data is known, because it reads the session id and start time. It
   * announces the session first, which starts the sequence and opens the route, and then ends it
   * with INTERNAL_ERROR. Earlier failures call super.fail directly.
   */
  @Override
  protected FsmTransition fail(RequestEvent event)
  {
    //  Create the announcement message.
    suaContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);
    SessionIpcMessage ipcMsg = new SessionIpcMessage();
    ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
    ipcMsg.sequenceNumber =
        suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
    ipcMsg.sessionId = fsmContext.sessionId;
    ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();

    try {
      ipcMsg.messagePayload =
          SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
    }
    catch (JAXBException e) {
      LogUtility.error(logger, fsmContext.sessionId,
                       "Cannot create IPC payload", e);
      // No announcement will be sent, so the sequence started above is ended here.
      suaContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
      // The session is not ended here, because it was never announced.
      return super.fail(event);
    }

    //  Send the announcement message.
    suaContext.sessionTopicSender.openRoute(fsmContext.sessionId);
    suaContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);

    //  End the session.
    EndProcessingAction endAction = new EndProcessingAction(fsmContext);

    endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
    endAction.execute();

    return super.fail(event);
  }


  @Override
  public FsmTransition execute(RequestEvent event)
  {
    //  Get the INVITE server transaction.
    sipServerTxn = suaContext.sipHelper.getServerTransaction(event);

    // super.fail is used because no session meta data has been read yet and fail() depends on it.
    if (sipServerTxn == null) {
      //  A server transaction is required for using the javax.sip API.
      return super.fail(event);
    }

    //  Save the dialog.
    fsmContext.sipDialog = sipServerTxn.getDialog();

    //  Check if the dialog is valid.
    if (fsmContext.sipDialog == null) {
      logger.error("UA requires javax.sip.AUTOMATIC_DIALOG_SUPPORT=ON");
      //  A dialog is required for using the javax.sip API.
      return super.fail(event);
    }

    //  Send a SIP response.
    Response sipResponse = suaContext.sipHelper.sendResponse(
        Response.RINGING,
        sipServerTxn,
        fsmContext.sipToTag,
        fsmContext.sipHeaders);

    // Without a sent 180, the transaction cannot be used, so the action fails before any meta data
    // is read.
    if (sipResponse == null) {
      //  A response is required.
      return super.fail(event);
    }

    //  Get the SIP INVITE request.
    Request sipRequest = event.getRequest();

    //  Get the session meta data from the INVITE request.
    fsmContext.sessionMetaData =
        suaContext.sipHelper.getSessionMetaData(sipRequest);

    // No session id exists yet, so fail() cannot announce or end a session.
    if (fsmContext.sessionMetaData == null) {
      //  Session meta data is a rquired part of request content.
      return super.fail(event);
    }

    //  Save the session identifier.
    fsmContext.sessionId = fsmContext.sessionMetaData.getSessionId();

    //  Get the Content-Length header.
    ContentLengthHeader contentLengthHeader =
        (ContentLengthHeader) sipRequest.getHeader("Content-Length");

    //  If the content length is not zero, check out the request contents.
    if (contentLengthHeader.getContentLength() > 0) {
      //  Get the Content-Type header.
      ContentTypeHeader contentTypeHeader =
          (ContentTypeHeader) sipRequest.getHeader("Content-Type");

      //  Check if the Content-Type header is SDP type.
      if ("sdp".compareTo(contentTypeHeader.getContentSubType()) != 0) {
        //  Media type not supported.
        suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE,
                                          sipServerTxn);
        // From here on the session id is known, so fail() announces and then ends the session
        // after the error response.
        return fail(event);
      }

      //  Get the raw content of the request -- which should be SDP content.
      byte[] sdpContent = sipRequest.getRawContent();

      //  Parse the SD offer.
      try {
        // The bytes are decoded with the platform default charset.
        fsmContext.offerSd = suaContext.sdpHelper.getSessionDescription(
            new String(sdpContent));
      }
      catch (SdpParseException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Invalid SDP offer", e);

        //  Media type not supported.
        suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE,
                                          sipServerTxn);
        return fail(event);
      }

      //  Create an answer SD.
      try {
        fsmContext.answerSd =
            suaContext.sdpHelper.getAnswerSessionDescription(fsmContext.offerSd);

        // The offer is in the INVITE, so the local media ports are those of the answer.
        fsmContext.portsSd = fsmContext.answerSd;
      }
      catch (SdpException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Cannot create an SD answer", e);

        //  Server Internal Error.
        suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                          sipServerTxn);
        return fail(event);
      }

      //  Create RTP AVP data streams if necessary.
      try {
        // Streams come from the answer alone, since it already pairs the remote offer with local
        // ports.
        fsmContext.rtpAvpStreamVector =
            suaContext.sdpHelper.getRtpAvpStreams(fsmContext.answerSd);
      }
      catch (SdpException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Cannot create RTP streams", e);

        //  Server Internal Error.
        suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                          sipServerTxn);
        return fail(event);
      }

      //  Open the sockets for each stream.
      for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
        try {
          rtpAvpStream.open();
        }
        catch (IOException e) {
          LogUtility.error(logger, fsmContext.sessionId,
                           "Failed to start RTP service on port " +
                           rtpAvpStream.getRtpSocketAddress().getPort(), e);
          //  Server Internal Error.
          suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                            sipServerTxn);
          return fail(event);
        }
      }
    }
    else {
      //  Create an offer SD.
      try {
        // The INVITE carries no offer, so it is made in the 200 OK. The answer and the RTP streams
        // arrive with the ACK.
        fsmContext.offerSd =
            suaContext.sdpHelper.getOfferSessionDescription();

        // The local media ports are those of the offer.
        fsmContext.portsSd = fsmContext.offerSd;
      }
      catch (SdpException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Cannot create an SD offer", e);

        //  Server Internal Error.
        suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                          sipServerTxn);
        return fail(event);
      }
    }

    //  Create the announcement message.
    suaContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);
    SessionIpcMessage ipcMsg = new SessionIpcMessage();
    ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
    ipcMsg.sequenceNumber =
        suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
    ipcMsg.sessionId = fsmContext.sessionId;
    // The announcement is stamped with the meta data start time, not the current time.
    ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();

    try {
      ipcMsg.messagePayload =
          SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
    }
    catch (JAXBException e) {
      LogUtility.error(logger, fsmContext.sessionId,
                       "Cannot create IPC payload", e);
      suaContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
      // The session is not ended and no SIP error response is sent on this path.
      return super.fail(event);
    }

    //  Send the announcement message.
    suaContext.sessionTopicSender.openRoute(fsmContext.sessionId);
    // The route is opened just before the first message on it, and later messages of this session
    // reuse it.
    suaContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);

    //  Send a SIP response.
    sipResponse = suaContext.sipHelper.sendResponse(
        Response.OK,
        sipServerTxn,
        fsmContext.sipToTag,
        fsmContext.sipHeaders,
        (fsmContext.answerSd != null) ?
        fsmContext.answerSd : fsmContext.offerSd);

    // The session has been announced but is not ended here.
    if (sipResponse == null) {
      //  A response is required.
      return super.fail(event);
    }

    return pass(event);
  }


  /**
   * Sends 500 on the last transaction obtained and then ends the session through fail().
   */
  @Override
  public FsmTransition onThrowable(
      Throwable t,
      RequestEvent requestEvent )
  {
    LogUtility.error(logger, fsmContext.sessionId,
                     "Unexpected", t);
    //  Server Internal Error.
    suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                      sipServerTxn);
    return fail(requestEvent);
  }
}
