/*
 * Completes call setup when the ACK for the INVITE's 200 OK arrives. It settles the answer session
 * description: either the one produced while handling an INVITE that carried an offer, or one
 * parsed from the ACK body when this side made the offer. It then opens and starts the RTP
 * streams, routes a START message on the session topic, and builds a SIP telephone-event stream
 * plus a media message sequencer over all streams. It reads and fills the shared fsm context
 * (offerSd, answerSd, rtpAvpStreamVector, sipEventStream, mediaMessageSequencer). Failures after a
 * server transaction is found end the session with INTERNAL_ERROR.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.DataStreamTimeProvider;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.ipc.sip.SipTelephoneEventIpcStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipInviteOkAckAction extends FsmPassFailAction<RequestEvent>
{
  private static Logger logger =
      LoggerFactory.getLogger(OnSipInviteOkAckAction.class);


  private SipRecordingServiceUAFsmContext fsmContext;
  private SipServiceUAContext suaContext;

  /**
   * Wall-clock milliseconds taken at the start of execute; used as the START message timestamp and
   * as the start time of every stream. It stays 0 until execute runs.
   */
  private long sessionStartTime;


  public OnSipInviteOkAckAction(SipRecordingServiceUAFsmContext fsmContext)
  {
    this(fsmContext, null, null);
  }


  public OnSipInviteOkAckAction(
      SipRecordingServiceUAFsmContext fsmContext,
      FsmTransition passTransition,
      FsmTransition failTransition )
  {
    super(passTransition, failTransition);
    this.fsmContext = fsmContext;
    this.suaContext = this.fsmContext.suaContext;
    this.sessionStartTime = 0;
  }


  /**
   * Ends the session before returning the base fail transition; unlike the INVITE handlers, no SIP
   * error response is sent here.
   */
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
    //  Save the start time of the session.
    sessionStartTime = System.currentTimeMillis();

    //  Get the server transaction.
    ServerTransaction sipServerTxn =
        suaContext.sipHelper.getServerTransaction(event);

    // Returns the base fail directly, so no end-of-session processing runs on this path.
    if (sipServerTxn == null) {
      //  A server transaction is required for using the javax.sip API.
      return super.fail(event);
    }

    //  Get the SIP ACK request.
    Request sipRequest = event.getRequest();

    //  Get the Content-Length header.
    ContentLengthHeader contentLengthHeader =
        (ContentLengthHeader) sipRequest.getHeader("Content-Length");

    //  If the content length is zero, an answer SD must already exist.
    if (contentLengthHeader.getContentLength() <= 0) {
      // With an empty ACK, the answer must have been built while handling an INVITE that carried
      // an offer; in that case the RTP streams were already created and opened there.
      if (fsmContext.answerSd == null) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "No answer SDP in ACK");
        //  Fail.
        return fail(event);
      }
    }
    else {
      //  An answer SD is included.
      //  Get the Content-Type header.
      ContentTypeHeader contentTypeHeader =
          (ContentTypeHeader) sipRequest.getHeader("Content-Type");

      //  Check if the Content-Type header is SDP type.
      if ("sdp".compareTo(contentTypeHeader.getContentSubType()) != 0) {
        //  No answer SD.
        LogUtility.error(logger, fsmContext.sessionId,
                         "No answer SDP in ACK");
        return fail(event);
      }

      //  Get the raw content of the request -- which should be SDP content.
      byte[] sdpContent = sipRequest.getRawContent();

      //  Parse the SD answer.
      try {
        // This body answers the offer this side generated when the INVITE had no content.
        fsmContext.answerSd = suaContext.sdpHelper.getSessionDescription(
            new String(sdpContent));
      }
      catch (SdpParseException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Invalid SD answer", e);
        return fail(event);
      }

      //  Create RTP AVP data streams if necessary.
      try {
        // Streams are derived from both the offer and the answer here, unlike the single-argument
        // call used when this side produced the answer.
        fsmContext.rtpAvpStreamVector =
            suaContext.sdpHelper.getRtpAvpStreams(fsmContext.offerSd,
                                                  fsmContext.answerSd);
      }
      catch (SdpException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Cannot create RTP streams", e);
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
          return fail(event);
        }
      }
    }

    //  Create the start message.
    SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();

    // The number continues the sequence started for this session id when the announcement was
    // routed, and the route opened then is reused, so this call must follow that step.
    sessionIpcMsg.messageType = SessionIpcMessageType.START;
    sessionIpcMsg.sequenceNumber =
        suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
    sessionIpcMsg.sessionId = fsmContext.sessionId;
    sessionIpcMsg.timeStamp = sessionStartTime;

    //  Send the start session message.
    suaContext.sessionTopicSender.route(sessionIpcMsg, fsmContext.sessionId);

    //  Create the time provider for the SIP event stream.
    DataStreamTimeProvider eventStreamTimeProvider =
        new DataStreamTimeProvider()
    {
      // Event stream time is the largest last timestamp among the RTP streams; for example,
      // streams at 1600 and 3200 give 3200, and an empty vector gives 0. The context field is read
      // on every call, so later changes to the stream vector are seen.
      @Override
      public long getStreamTime()
      {
        long streamTime = 0;
        for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
          streamTime = (streamTime < rtpAvpStream.getLastTimeStamp()) ?
              rtpAvpStream.getLastTimeStamp() : streamTime;
        }
        return streamTime;
      }
    };

    //  Create a SIP event stream.
    MediaIpcStreamContext msContext = new MediaIpcStreamContext();
    // Sharing the session's sender and sequence generator makes event messages part of the same
    // numbered session topic.
    msContext.sessionTopicSender = suaContext.sessionTopicSender;
    msContext.sessionTopicSeqNoGenerator = suaContext.sessionTopicSeqNoGenerator;

    fsmContext.sipEventStream =
        new SipTelephoneEventIpcStream(msContext,
                                       eventStreamTimeProvider);
    //  The event stream is stream 1; the RTP streams follow from 2.
    try {
      // A failure here leaves the RTP sockets opened above to the end-of-session processing run by
      // fail.
      fsmContext.sipEventStream.start(fsmContext.sessionId,
                                      1,
                                      sessionStartTime);
    }
    catch (IOException e) {
      LogUtility.error(logger, fsmContext.sessionId,
                       "Cannot create start a SIP event stream", e);
      return fail(event);
    }

    //  Start processing the streams.
    for (int idx = 0; idx < fsmContext.rtpAvpStreamVector.size(); idx++) {
      RtpAvpStream rtpAvpStream = fsmContext.rtpAvpStreamVector.get(idx);
      try {
        // Each RTP stream reports telephone events to the event stream and gets id 2 plus its
        // index; for example, three streams get ids 2, 3 and 4, all with the same start time.
        rtpAvpStream.setRtpEventListener(fsmContext.sipEventStream);
        rtpAvpStream.start(fsmContext.sessionId,
                           2 + idx,
                           sessionStartTime);
      }
      catch (IOException e) {
        LogUtility.error(logger, fsmContext.sessionId,
                         "Cannot start RTP processing", e);
        return fail(event);
      }
    }

    // The sequencer draws media messages from every RTP stream and from the event stream.
    Vector<MediaIpcMessageProvider> providerVector =
        new Vector<MediaIpcMessageProvider>();

    providerVector.addAll(fsmContext.rtpAvpStreamVector);
    providerVector.add(fsmContext.sipEventStream);

    //  Create the media message sequencer.
    fsmContext.mediaMessageSequencer =
        new MediaIpcMessageSequencer(providerVector);

    return pass(event);
  }


  @Override
  public FsmTransition onThrowable(
      Throwable t,
      RequestEvent requestEvent )
  {
    LogUtility.error(logger, fsmContext.sessionId,
                     "Unexpected", t);
    return fail(requestEvent);
  }
}
