package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.List;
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

/**
 * Handles a re-INVITE. A bad or unusable offer is rejected with an error response and returns
 * pass, so the session keeps its current streams. Only a failure after the old streams are torn
 * down ends the session.
 */
class OnSipReinviteAction extends FsmPassFailAction<RequestEvent>
{
  private static Logger logger =
      LoggerFactory.getLogger(OnSipReinviteAction.class);

  private SipRecordingServiceUAFsmContext fsmContext;
  private SipServiceUAContext suaContext;

  private ServerTransaction sipServerTxn;


  public OnSipReinviteAction(
      SipRecordingServiceUAFsmContext fsmContext)
  {
    this(fsmContext, null, null);
  }


  public OnSipReinviteAction(
      SipRecordingServiceUAFsmContext fsmContext,
      FsmTransition passTransition,
      FsmTransition failTransition )
  {
    super(passTransition, failTransition);
    this.fsmContext = fsmContext;
    this.suaContext = this.fsmContext.suaContext;
    this.sipServerTxn = null;
  }


  @Override
  protected FsmTransition fail(RequestEvent argument)
  {
    //  End the session.
    EndProcessingAction endAction = new EndProcessingAction(fsmContext);

    endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
    endAction.execute();

    return super.fail(argument);
  }


  @Override
  public FsmTransition execute(RequestEvent event)
  {
    //  Get the server transaction.
    sipServerTxn = suaContext.sipHelper.getServerTransaction(event);

    // No response can be sent, and the session is not ended.
    if (sipServerTxn == null) {
      //  A server transaction is required for using the javax.sip API.
      return super.fail(event);
    }

    //  Get the SIP re-INVITE request.
    Request sipRequest = event.getRequest();

    //  Get the Content-Length header.
    ContentLengthHeader contentLengthHeader =
        (ContentLengthHeader) sipRequest.getHeader("Content-Length");

    //  If the content length is zero, no offer is made.
    if (contentLengthHeader.getContentLength() <= 0) {
      //  No offer SD.
      LogUtility.error(logger, fsmContext.sessionId,
                       "No offer SD in re-INVITE");
      //  Bad Request.
      suaContext.sipHelper.sendResponse(Response.BAD_REQUEST,
                                        sipServerTxn);
      // A re-INVITE without an offer is refused, but the session continues.
      return pass(event);
    }

    //  Get the Content-Type header.
    ContentTypeHeader contentTypeHeader =
        (ContentTypeHeader) sipRequest.getHeader("Content-Type");

    //  Check if the Content-Type header is SDP type.
    if ("sdp".compareTo(contentTypeHeader.getContentSubType()) != 0) {
      //  No offer SD.
      suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE,
                                        sipServerTxn);
      return pass(event);
    }

    //  Get the raw content of the request -- which should be SDP content.
    byte[] sdpContent = sipRequest.getRawContent();

    //  Parse the SD provided.
    try {
      fsmContext.offerSd = suaContext.sdpHelper.getSessionDescription(
          new String(sdpContent));
    }
    catch (SdpParseException e) {
      LogUtility.error(logger, fsmContext.sessionId,
                       "Invalid SD re-offer", e);
      //  Media type not supported.
      suaContext.sipHelper.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE,
                                        sipServerTxn);
      return pass(event);
    }

    Vector<RtpAvpStream> newRtpAvpStreamVector = null;

    //  Create an answer SD.
    try {
      fsmContext.answerSd =
          suaContext.sdpHelper.getAnswerSessionDescription(fsmContext.offerSd);
    }
    catch (SdpException e) {
      LogUtility.error(logger, fsmContext.sessionId,
                       "Cannot create an SD answer", e);
      //  Server Internal Error.
      suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                        sipServerTxn);
      return pass(event);
    }

    //  Create new RTP AVP data streams if necessary.
    try {
      newRtpAvpStreamVector =
          suaContext.sdpHelper.getRtpAvpStreams(fsmContext.answerSd);
    }
    catch (SdpException e) {
      LogUtility.error(logger, fsmContext.sessionId,
                       "Cannot create RTP streams", e);
      //  Server Internal Error.
      suaContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR,
                                        sipServerTxn);
      return pass(event);
    }

    // An answer with no RTP streams leaves the current streams running. Only the 200 OK with the
    // new answer is sent.
    if (newRtpAvpStreamVector.size() > 0) {
      // Old streams are flushed before their last timestamps are read. All of them stop at the
      // latest one. For example, 1500 and 1800 stop both at 1800, and the new streams start at
      // 1800.
      long streamEndTime = 0;
      int lastStreamId = 0;

      //  Flush the streams, finding the end time and the last stream id.
      for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
        //  Flush the current stream.
        rtpAvpStream.flush();

        //  Adjust the stream end time.
        streamEndTime = (streamEndTime < rtpAvpStream.getLastTimeStamp()) ?
            rtpAvpStream.getLastTimeStamp() : streamEndTime;

        //  Setup the new stream id.
        lastStreamId =
            (lastStreamId < rtpAvpStream.getStreamId()) ?
            rtpAvpStream.getStreamId() :
            lastStreamId;
      }

      //  Close all the streams.
      for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
        rtpAvpStream.stop(streamEndTime);
        rtpAvpStream.close();
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.sessionId,
                           "Releasing RTP port: " +
                           rtpAvpStream.getRtpSocketAddress().getPort());
        }
        // The old stream's socket address goes back to the allocator only after it is closed.
        suaContext.rtpAddressAllocator.releaseRtpSocketAddress(
            rtpAvpStream.getRtpSocketAddress());
      }

      //  Get and publish any remaining media messages.
      List<MediaIpcMessage> ipcMsgList =
          fsmContext.mediaMessageSequencer.getAll();

      // The old sequencer is drained before it is replaced, so the old streams' messages are
      // routed ahead of the new ones.
      for (MediaIpcMessage ipcMsg : ipcMsgList) {
        fsmContext.suaContext.sessionTopicSender.route(ipcMsg,
                                                       fsmContext.sessionId);
      }

      //  Create or replace the current stream vector.
      fsmContext.rtpAvpStreamVector.clear();
      // The vector is refilled in place rather than reassigned, because the event stream's time
      // provider holds this same vector.
      fsmContext.rtpAvpStreamVector.addAll(newRtpAvpStreamVector);

      //  Open the sockets for each stream.
      for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
        try {
          rtpAvpStream.open();
        }
        catch (IOException e) {
          LogUtility.error(logger, fsmContext.sessionId,
                           "Failed to start RTP service on port " +
                           rtpAvpStream.getRtpSocketAddress().getPort(), e);
          // The old streams are already closed, so the session is ended rather than left without
          // media.
          return fail(event);
        }
      }

      //  Start processing the streams.
      lastStreamId++;
      // New ids continue after the highest old id. For example, old ids 2 and 3 give new ids 4 and
      // 5.
      for (int idx = 0; idx < fsmContext.rtpAvpStreamVector.size(); idx++) {
        RtpAvpStream rtpAvpStream = fsmContext.rtpAvpStreamVector.get(idx);
        try {
          rtpAvpStream.setRtpEventListener(fsmContext.sipEventStream);
          // New streams start at the old streams' end time, so the session timeline stays
          // continuous.
          rtpAvpStream.start(fsmContext.sessionId,
                             lastStreamId + idx,
                             streamEndTime);
        }
        catch (IOException e) {
          LogUtility.error(logger, fsmContext.sessionId,
                           "Cannot start RTP processing", e);
          return fail(event);
        }
      }

      Vector<MediaIpcMessageProvider> providerVector =
          new Vector<MediaIpcMessageProvider>();

      providerVector.addAll(fsmContext.rtpAvpStreamVector);
      providerVector.add(fsmContext.sipEventStream);

      //  Create a new media message sequencer.
      fsmContext.mediaMessageSequencer =
          new MediaIpcMessageSequencer(providerVector);
    }

    //  Send a SIP response.
    Response sipResponse = suaContext.sipHelper.sendResponse(
        Response.OK,
        sipServerTxn,
        fsmContext.sipToTag,
        fsmContext.sipHeaders,
        fsmContext.answerSd);

    // The new streams are already running, and the session is not ended here.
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
