/*
 * Turns one RTP stream carrying Omnitronics header extensions into a session on the session IPC
 * topic. The first packet's radio call info extension supplies the session metadata, and the
 * session is announced and started from it. Later packets and events go to audio, GPS and digit
 * IPC streams, each created on first need. Every stream is also a media message provider. The
 * providers sit in a shared vector, and a sequencer drains them after each batch of packets.
 * Ending the session stops the streams, flushes their messages, sends the final metadata and
 * resets all state, so the object can take a new session; a non-null sessionMetaData marks a
 * session in progress.
 */
package com.dorlatro.appliance.rtpms.sm.omni;

import com.dorlatro.appliance.ipc.DataStreamTimeProvider;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.gps.NmeaEventIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpTelephoneEventIpcStream;
import com.dorlatro.appliance.rtpms.sm.RtpSession;
import com.dorlatro.appliance.rtpms.sm.RtpSessionContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.mpt.Mpt1327Address;
import com.dorlatro.protocol.omni.OmniException;
import com.dorlatro.protocol.omni.rtp.OmniRtpElementType;
import com.dorlatro.protocol.omni.rtp.OmniRtpExtension;
import com.dorlatro.protocol.omni.rtp.OmniRtpLocationInfo;
import com.dorlatro.protocol.omni.rtp.OmniRtpNmeaLocationInfo;
import com.dorlatro.protocol.omni.rtp.OmniRtpRadioCallInfo;
import com.dorlatro.protocol.rtp.RtpMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniRtpSession implements RtpSession
{
  /**
   * Gives the digit and GPS streams the audio stream's clock, so events line up with audio. It
   * reads the enclosing audioIpcStream field on every call, so it picks up an audio stream created
   * later. Before audio starts it returns 0, which callers replace with the session start time.
   */
  class EventStreamTimeProvider implements DataStreamTimeProvider
  {
    @Override
    public long getStreamTime()
    {
      return audioIpcStream==null ? 0 : audioIpcStream.getStreamTime();
    }
  }

  private static Logger logger = LoggerFactory.getLogger(OmniRtpSession.class);

  private RtpSessionContext rsContext;

  /**
   * Holds the most recent location packet, kept so a repeat with the same RTP time-stamp can be
   * dropped. LOCATION_INFO and NMEA_LOCATION_INFO share this one slot.
   */
  private RtpPacket lastLocationInfoPacket;
  private SessionMetaData sessionMetaData;
  /**
   * reset sets this to 1, and it only goes up after a stream starts successfully. Streams are
   * therefore numbered 1, 2, 3 in the order they start, whatever their kind.
   */
  private int nextIpcStreamId;
  private RtpAudioIpcStream audioIpcStream;
  private RtpTelephoneEventIpcStream digitsIpcStream;
  private NmeaEventIpcStream gpsIpcStream;

  private DataStreamTimeProvider streamTimeProvider;

  private MediaIpcMessageSequencer mediaMessageSequencer;
  /**
   * Every IPC stream started in the current session, in start order; the sequencer is built from
   * this vector.
   */
  private Vector<MediaIpcMessageProvider> mediaMessageProviderVector;

  private MediaIpcMessageSequencer createMediaMessageSequencer()
  {
    // Called again each time a stream is added, so the sequencer always covers every provider
    // registered so far.
    return new MediaIpcMessageSequencer(mediaMessageProviderVector,100,500);
  }

  /**
   * Builds the session metadata from the first packet. It returns null if the extension cannot be
   * parsed or is not radio call info, and the caller then starts no session.
   */
  private SessionMetaData getSessionMetaData(RtpPacket rtpPacket)
  {
    /*
     * Use the RTP packet time-stamp to establish the start time of the session
     */
    Date startDateTime = new Date(rtpPacket.getPacketHeader().getTimeStamp());

    /*
     * Create the session meta-data
     */
    SessionMetaData smd = new SessionMetaData();
    // The session ID is a fresh random UUID, so it does not depend on the SSRC or stream ID.
    smd.setSessionId(UUID.randomUUID().toString());
    smd.setStartDateTime(startDateTime);

    /*
     * Get call info from the RTP call info extension
     */
    String fromAddress = null;
    String toAddress = null;

    try
    {
      // This first parse only reads the element type; the extension is parsed again below as radio
      // call info.
      OmniRtpExtension rtpExtension = new OmniRtpExtension(rtpPacket.getExtension());

      OmniRtpElementType elementType = rtpExtension.getElementType();
      switch(elementType)
      {
        case RADIO_CALL_INFO:
          OmniRtpRadioCallInfo radioCallInfo = new OmniRtpRadioCallInfo(rtpPacket.getExtension());

          Mpt1327Address mptAddress = radioCallInfo.getSourceId().getMpt1327Address();
          // Addresses are written as ident, a hyphen, then prefix; for example, ident 123 with
          // prefix 45 becomes "123-45". The same string is used as the display name.
          fromAddress = mptAddress.getIdent()+"-"+mptAddress.getPrefix();

          mptAddress = radioCallInfo.getDestinationId().getMpt1327Address();
          toAddress = mptAddress.getIdent()+"-"+mptAddress.getPrefix();

          // All flags are cleared first so that exactly one of unicast, multicast or broadcast
          // ends up set; emergency is never set here.
          smd.setUnicast(false);
          smd.setMulticast(false);
          smd.setBroadcast(false);
          smd.setEmergency(false);
          // GROUP maps to multicast and ALL to broadcast; every other call type counts as unicast.
          switch(radioCallInfo.getCallType())
          {
          case GROUP:
            smd.setMulticast(true);
            break;

          case ALL:
            smd.setBroadcast(true);
            break;

          default:
            smd.setUnicast(true);
            break;
          }
          break;

        default:
          LogUtility.error(logger, smd.getSessionId(), "RTP packet is missing the Radio Call Info extension");
          return null;
      }
    }
    catch(OmniException e)
    {
      LogUtility.error(logger, smd.getSessionId(), "Cannot read Omnitronics RTP extension", e);
      return null;
    }

    /*
     * Create participants based on the call info
     */
    List<Participant> participants = new ArrayList<>();

    // The source radio is marked as the originator and the destination is not; neither identity is
    // asserted.
    Participant fromParticipant = new Participant();
    fromParticipant.setJoinDateTime(startDateTime);
    fromParticipant.setAddress(fromAddress);
    fromParticipant.setDisplayName(fromAddress);
    fromParticipant.setOriginator(true);
    fromParticipant.setAsserted(false);
    participants.add(fromParticipant);

    Participant toParticipant = new Participant();
    toParticipant.setJoinDateTime(startDateTime);
    toParticipant.setAddress(toAddress);
    toParticipant.setDisplayName(toAddress);
    toParticipant.setOriginator(false);
    toParticipant.setAsserted(false);
    participants.add(toParticipant);

    if(!participants.isEmpty())
    {
      smd.setParticipants(participants);
    }

    return smd;
  }

  /**
   * The order is: build the metadata, open the per-session sequence, send ANNOUNCEMENT carrying
   * the XML metadata, then send START. If serialization fails, the sequence is closed and the
   * metadata cleared before the route is opened, so the session stays inactive.
   */
  private void startIpcSession(RtpPacket rtpPacket)
  {
    /*
     * Create meta-data for the session from the initial RTP packet
     */
    sessionMetaData = getSessionMetaData(rtpPacket);
    // The metadata stays null here, so isProcessingComplete reports true and a later startSession
    // call can try again.
    if(sessionMetaData==null)
    {
      return;
    }
    if(logger.isDebugEnabled())
    {
      LogUtility.debug(logger, sessionMetaData.getSessionId(), "Starting Omni RTP session on RTP packet: ssrc="+rtpPacket.getSsrcIdentifier()+", seqno="+rtpPacket.getSequenceNumber());
    }

    /*
     * Start a sequence of IPC message for the session
     */
    rsContext.sessionTopicSeqNoGenerator.startSequence(sessionMetaData.getSessionId());

    /*
     * Send session start announcement IPC message
     */
    SessionIpcMessage ipcMsg = new SessionIpcMessage();
    ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
    // Sequence numbers come from the per-session generator, so the announcement always precedes
    // START.
    ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionMetaData.getSessionId());
    ipcMsg.sessionId = sessionMetaData.getSessionId();
    ipcMsg.timeStamp = sessionMetaData.getStartDateTime().getTime();
    try
    {
      ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
    }
    catch(JAXBException e)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot create IPC payload", e);
      rsContext.sessionTopicSeqNoGenerator.endSequence(sessionMetaData.getSessionId());
      sessionMetaData=null;
      return;
    }
    // The route is opened only after the payload has been built, so a failed announcement never
    // leaves a route open.
    rsContext.sessionTopicSender.openRoute(sessionMetaData.getSessionId());
    rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());

    /*
     * Send session start IPC message
     */
    ipcMsg = new SessionIpcMessage();
    // START carries no payload; the metadata already went out with the announcement.
    ipcMsg.messageType = SessionIpcMessageType.START;
    ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionMetaData.getSessionId());
    ipcMsg.sessionId = sessionMetaData.getSessionId();
    ipcMsg.timeStamp = sessionMetaData.getStartDateTime().getTime();
    rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());

    if(logger.isDebugEnabled())
    {
      LogUtility.debug(logger, sessionMetaData.getSessionId(), "Session active");
    }
  }

  /**
   * The end time is the audio stream time. When that is 0 or negative, for example because no
   * audio stream started, the session start time is used. A session starting at 1000 ms with no
   * audio therefore ends at 1000 ms with duration 0.
   */
  private void endIpcSession(boolean isTerminated)
  {
    if(logger.isDebugEnabled())
    {
      LogUtility.debug(logger, sessionMetaData.getSessionId(), "Ending session ...");
    }

    long streamEndTime = streamTimeProvider.getStreamTime();
    if(streamEndTime<=0)
    {
      streamEndTime = sessionMetaData.getStartDateTime().getTime();
    }

    if(audioIpcStream!=null)
    {
      // Streams are stopped before the flush so that their closing messages are included in
      // getAll.
      audioIpcStream.stop(streamEndTime);
    }

    if(digitsIpcStream!=null)
    {
      digitsIpcStream.stop(streamEndTime);
    }

    if(gpsIpcStream!=null)
    {
      gpsIpcStream.stop(streamEndTime);
    }

    sendMediaIpcMessages(true);

    Date sessionEndTime = new Date(streamEndTime);

    sessionMetaData.setEndDateTime(sessionEndTime);
    sessionMetaData.setDuration(sessionEndTime.getTime()-sessionMetaData.getStartDateTime().getTime());
    sessionMetaData.setEndReason(isTerminated? SessionEndReason.TERMINATED: SessionEndReason.NORMAL);

    // Participants who already have a leave time keep it. The rest leave at the session end, and
    // their duration is counted from their own join time.
    for(Participant p : sessionMetaData.getParticipants())
    {
      if(p.getLeaveDateTime()!=null)
      {
        continue;
      }
      p.setLeaveDateTime(sessionEndTime);
      p.setDuration(sessionEndTime.getTime()-p.getJoinDateTime().getTime());
    }

    /*
     * Send session stop IPC message
     */
    SessionIpcMessage ipcMsg = new SessionIpcMessage();
    ipcMsg.messageType = SessionIpcMessageType.END;
    ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionMetaData.getSessionId());
    ipcMsg.sessionId = sessionMetaData.getSessionId();
    ipcMsg.timeStamp = sessionMetaData.getEndDateTime().getTime();
    // If serialization fails, END is still sent without a payload. The route and sequence are then
    // closed anyway, so the session never stays open.
    try
    {
      ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
    }
    catch(JAXBException e)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot create IPC payload", e);
    }
    rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
    rsContext.sessionTopicSender.closeRoute(sessionMetaData.getSessionId());
    rsContext.sessionTopicSeqNoGenerator.endSequence(sessionMetaData.getSessionId());

    if(logger.isDebugEnabled())
    {
      LogUtility.debug(logger, sessionMetaData.getSessionId(), "Session completed");
    }

    // Clearing the metadata here makes isProcessingComplete true and lets a new session start.
    reset();
  }

  /**
   * Returns null if an audio stream already exists, if the payload type has no known format, or if
   * start fails; a stream ID is used up only on success. The stream's start time is the packet
   * header time-stamp.
   */
  private RtpAudioIpcStream startIpcAudioStream(RtpPacket rtpPacket)
  {
    if(audioIpcStream!=null)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Attempting to start multiple audio IPC streams");
      return null;
    }

    AudioMediaFormat amf = RtpMediaFormatUtility.getAudioMediaFormat(rtpPacket);
    if(amf==null)
    {
      LogUtility.warn(logger, sessionMetaData.getSessionId(), "Dumping RTP packet with unsupported payload type: "+rtpPacket.getPayloadType());
      return null;
    }

    MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
    ipcContext.sessionTopicSender = rsContext.sessionTopicSender;
    ipcContext.sessionTopicSeqNoGenerator = rsContext.sessionTopicSeqNoGenerator;

    audioIpcStream = new RtpAudioIpcStream(ipcContext, amf);
    try
    {
      audioIpcStream.start(sessionMetaData.getSessionId(), nextIpcStreamId, rtpPacket.getPacketHeader().getTimeStamp());
    }
    catch(IOException e)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot start audio IPC stream", e);
      audioIpcStream=null;
      return null;
    }

    nextIpcStreamId++;
    mediaMessageProviderVector.add(audioIpcStream);

    // Rebuilt so that the new stream's messages are sequenced together with the existing streams.
    mediaMessageSequencer = createMediaMessageSequencer();
    return audioIpcStream;
  }

  /**
   * The start time comes from the audio clock, or from the session start time if audio has not
   * started yet. On failure the field is cleared, so the next event batch tries again.
   */
  private RtpTelephoneEventIpcStream startIpcDigitsEventStream()
  {
    if(digitsIpcStream!=null)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Attempting to start multiple digits IPC streams");
      return null;
    }

    MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
    ipcContext.sessionTopicSender = rsContext.sessionTopicSender;
    ipcContext.sessionTopicSeqNoGenerator = rsContext.sessionTopicSeqNoGenerator;

    digitsIpcStream = new RtpTelephoneEventIpcStream(ipcContext, streamTimeProvider);
    try
    {
      long streamStartTime = streamTimeProvider.getStreamTime();
      if(streamStartTime<=0)
      {
        streamStartTime = sessionMetaData.getStartDateTime().getTime();
      }
      digitsIpcStream.start(sessionMetaData.getSessionId(), nextIpcStreamId, streamStartTime);
    }
    catch(IOException e)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot start event IPC stream", e);
      digitsIpcStream=null;
      return null;
    }

    nextIpcStreamId++;
    mediaMessageProviderVector.add(digitsIpcStream);

    mediaMessageSequencer = createMediaMessageSequencer();
    return digitsIpcStream;
  }

  /**
   * Follows the same pattern as the digits stream: one instance per session, timed by the audio
   * clock, and registered with a rebuilt sequencer.
   */
  private NmeaEventIpcStream startIpcGpsEventStream()
  {
    if(gpsIpcStream!=null)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Attempting to start multiple GPS IPC streams");
      return null;
    }

    MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
    ipcContext.sessionTopicSender = rsContext.sessionTopicSender;
    ipcContext.sessionTopicSeqNoGenerator = rsContext.sessionTopicSeqNoGenerator;

    gpsIpcStream = new NmeaEventIpcStream(ipcContext, streamTimeProvider);
    try
    {
      long streamStartTime = streamTimeProvider.getStreamTime();
      if(streamStartTime<=0)
      {
        streamStartTime = sessionMetaData.getStartDateTime().getTime();
      }
      gpsIpcStream.start(sessionMetaData.getSessionId(), nextIpcStreamId, streamStartTime);
    }
    catch(IOException e)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot start event IPC stream", e);
      gpsIpcStream=null;
      return null;
    }

    nextIpcStreamId++;
    mediaMessageProviderVector.add(gpsIpcStream);

    mediaMessageSequencer = createMediaMessageSequencer();
    return gpsIpcStream;
  }

  /**
   * Does nothing until a stream has started. With true it drains everything through getAll, which
   * is used at session end. With false it routes only what getNext releases, which happens after
   * each batch of packets.
   */
  private void sendMediaIpcMessages(boolean allIpcMsgs)
  {
    if(mediaMessageSequencer==null)
    {
      return;
    }

    List<MediaIpcMessage> ipcMsgList = allIpcMsgs ? mediaMessageSequencer.getAll() : mediaMessageSequencer.getNext();
    for(MediaIpcMessage ipcMsg : ipcMsgList)
    {
      rsContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
    }
  }

  /**
   * Creates a new vector and a new time provider instead of clearing the old ones, so nothing from
   * the finished session carries over.
   */
  private void reset()
  {
    lastLocationInfoPacket = null;
    sessionMetaData = null;
    nextIpcStreamId = 1;
    audioIpcStream = null;
    digitsIpcStream = null;
    gpsIpcStream = null;
    streamTimeProvider = new EventStreamTimeProvider();

    mediaMessageSequencer = null;
    mediaMessageProviderVector = new Vector<MediaIpcMessageProvider>();
  }

  public OmniRtpSession(RtpSessionContext rsContext)
  {
    this.rsContext = rsContext;
    reset();
  }

  @Override
  public String getSessionId()
  {
    // Returns an empty string while no session is in progress.
    return sessionMetaData==null ? "" : sessionMetaData.getSessionId();
  }

  /**
   * Start an Omnitronics RTP session.
   *
   * @param rtpStreamId RTP stream ID
   * @param rtpPacket First RTP packet of the session. This is used for creating the associated session meta-data.
   */
  @Override
  public void startSession(long rtpStreamId, RtpPacket rtpPacket)
  {
    /*
     * Session must not have already been started
     */
    if(sessionMetaData!=null)
    {
      // A duplicate start is ignored, so the first packet's metadata is kept.
      return;
    }

    startIpcSession(rtpPacket);
  }

  @Override
  public void endSession(boolean isTerminated)
  {
    /*
     * Session must have been started
     */
    if(sessionMetaData==null)
    {
      return;
    }

    endIpcSession(isTerminated);
  }

  @Override
  public boolean isProcessingComplete()
  {
    // Complete means no session is in progress: either none started, starting failed, or
    // endSession has run.
    return (sessionMetaData==null);
  }

  @Override
  public void onPreProcessPackets()
  {
  }

  @Override
  public void onPostProcessPackets()
  {
    // Media messages are released once per batch of packets, not per packet.
    sendMediaIpcMessages(false);
  }

  /*
   * Process Omnitronics RTP audio/extension packets.
   */
  @Override
  public void processPacket(long rtpStreamId, RtpPacket rtpPacket)
  {
    /*
     * Ignore RTP packets with unsupported extensions
     */
    if(rtpPacket!=null)
    {
      // Only packets with extension ID 4096 are processed; any other ID is dropped without
      // logging.
      if(rtpPacket.getExtensionId()!=4096)
      {
        return;
      }
    }

    if(rtpPacket==null)
    {
      return;
    }

    // A packet with no payload is treated as carrying only an extension. Radio call info was
    // already used at session start, and location info feeds the GPS stream.
    if((rtpPacket.getPayload()==null) || (rtpPacket.getPayload().length<=0))
    {
      try
      {
        OmniRtpExtension rtpExtension = new OmniRtpExtension(rtpPacket.getExtension());
        switch(rtpExtension.getElementType())
        {
          case RADIO_CALL_INFO:
            // Ignored
            break;

          case LOCATION_INFO:
          case NMEA_LOCATION_INFO:
            // Consecutive location packets with equal RTP time-stamps count as one; for example,
            // time-stamps 8000, 8000 and 8160 result in two sentences being passed on.
            if(lastLocationInfoPacket==null)
            {
              lastLocationInfoPacket=rtpPacket;
            }
            else if(rtpPacket.getTimeStamp()==lastLocationInfoPacket.getTimeStamp())
            {
              // Same time-stamp as the last location info, so drop it
              return;
            }
            else
            {
              lastLocationInfoPacket=rtpPacket;
            }

            if(gpsIpcStream==null)
            {
              startIpcGpsEventStream();
            }

            if(gpsIpcStream!=null)
            {
              String nmeaSentence="";
              // The element type is checked again here only to pick the right parser; the default
              // case leaves the sentence empty.
              switch(rtpExtension.getElementType())
              {
                case LOCATION_INFO:
                  OmniRtpLocationInfo locationInfo = new OmniRtpLocationInfo(rtpPacket.getExtension());
                  nmeaSentence = locationInfo.getNmeaSentence();
                  break;

                case NMEA_LOCATION_INFO:
                  OmniRtpNmeaLocationInfo nmeaLocationInfo = new OmniRtpNmeaLocationInfo(rtpPacket.getExtension());
                  nmeaSentence = nmeaLocationInfo.getNmeaSentence();
                  break;

                default:
                  break;
              }
              gpsIpcStream.handleNmeaSentance(nmeaSentence);
            }
            else
            {
              LogUtility.warn(logger, sessionMetaData.getSessionId(), "Dumping location info for stream "+rtpStreamId);
            }
            break;

          default:
            LogUtility.warn(logger, sessionMetaData.getSessionId(), "Unsuported Omnitronics RTP extension");
            break;
        }
      }
      catch(OmniException e)
      {
        LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot read Omnitronics RTP extension", e);
        return;
      }
      return;
    }

    // If the payload type is unsupported, no stream is created, so every later audio packet tries
    // again and is logged and dropped.
    if(audioIpcStream==null)
    {
      // We allow the IPC audio stream to start up on the first packet that has an audio payload
      startIpcAudioStream(rtpPacket);
    }

    if(audioIpcStream!=null)
    {
      audioIpcStream.handleRtpPacket(rtpPacket);
    }
    else
    {
      LogUtility.warn(logger, sessionMetaData.getSessionId(), "Dumping RTP packet with unsupported payload type: "+rtpPacket.getPayloadType());
    }
  }

  /**
   * Unlike processPacket, this throws when no session is in progress. The digits stream is created
   * on the first batch of events.
   */
  @Override
  public void processEvents(long rtpStreamId, List<RtpNamedEvent> rtpEventList)
  {
    /*
     * Session must have been started
     */
    if(sessionMetaData==null)
    {
      throw new IllegalStateException("Not available if session is not in progress");
    }

    if(digitsIpcStream==null)
    {
      // We allow the IPC digits stream to start up on the first packet that has digits events
      startIpcDigitsEventStream();
    }

    if(digitsIpcStream!=null)
    {
      digitsIpcStream.handleRtpNamedEvent(rtpEventList);
    }
    else
    {
      LogUtility.warn(logger, sessionMetaData.getSessionId(), "Dumping RTP events");
    }
  }
}
