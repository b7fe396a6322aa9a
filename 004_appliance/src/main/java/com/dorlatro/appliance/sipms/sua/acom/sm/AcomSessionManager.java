/*
 * Turns Acom metadata messages and RTP audio packets for one call into a session on the session
 * IPC topic. handleMetadata opens the session on a start by sending announcement and start
 * messages and starting the XML, GPS and audio media streams with stream ids counted up from 1. It
 * forwards each message's XML and location sentences, and closes the session on a stop; endSession
 * closes it for any other reason. handleRtpPacket feeds a jitter buffer that delivers to the audio
 * stream, and while a session is active it routes sequenced media messages from all three streams.
 * A non-null sessionMetaData marks an active session, and the jitter buffer is small while active
 * and large while idle.
 */
package com.dorlatro.appliance.sipms.sua.acom.sm;

import com.dorlatro.appliance.ipc.DataStreamTimeProvider;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.gps.NmeaEventIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.sip.SipXmlEventIpcStream;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.acom.AcomXmlUtility;
import com.dorlatro.protocol.acom.xml.Metadata;
import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcomSessionManager implements RtpPacketListener
{
  private static Logger logger = LoggerFactory.getLogger(AcomSessionManager.class);

  /**
   * Jitter buffer sizes given to the broker: the idle size holds from construction and after each
   * endMediaIpcStreams, the active size from a fully successful startMediaIpcStreams.
   */
  private static final int JB_IDLE_SIZE = 110;
  private static final int JB_ACTIVE_SIZE = 6;

  private AcomSessionManagerContext smContext;
  
  /**
   * Non-null only between a successful startIpcSession and endIpcSession, so isIpcSessionActive
   * uses it as the active-session flag; its end time stays unset until a stop, a failed stream
   * start or endSession fills it in.
   */
  private SessionMetaData sessionMetaData;

  private RtpPacketBroker rtpPacketBroker;

  private RtpAudioIpcStream audioIpcStream;
  private SipXmlEventIpcStream xmlIpcStream;
  private NmeaEventIpcStream gpsIpcStream;
  
  /**
   * Built only once all three streams have started; handleRtpPacket drains it with getNext and
   * endMediaIpcStreams with getAll.
   */
  private MediaIpcMessageSequencer mediaMessageSequencer;

  /**
   * Passed to both event streams, so the XML and GPS streams read their stream time from the audio
   * stream's clock.
   */
  private class EventStreamTimeProvider implements DataStreamTimeProvider
  {
    @Override
    public long getStreamTime()
    {
      return audioIpcStream.getStreamTime();
    }
  }
  
  private boolean isIpcSessionActive()
  {
    return (sessionMetaData != null);
  }
  
  /**
   * Returns false without storing anything if StartTime doesn't parse or the payload can't be
   * serialised; otherwise sends ANNOUNCEMENT then START on a newly opened route. With no StartTime
   * item the start time is the moment of the call.
   */
  private boolean startIpcSession(Metadata metadata)
  {
    Date mdStartTime = new Date();
    String mdName = null;
    String mdDirection = null;
    String mdSource = null;
    String mdDestination = null;
    String mdSourceName = null;
    String mdDestinationName = null;
    
    // Get call details and start time
    //
    for (Metadata.Data d : metadata.getData())
    {
      // Later items with the same name overwrite earlier ones; SrcCallerID and DstCallerID are
      // read as aliases of Source and Destination.
      if ("Name".compareTo(d.getName()) == 0)
      {
        mdName = d.getValue();
      }
      else if ("Source".compareTo(d.getName()) == 0 ||
               "SrcCallerID".compareTo(d.getName()) == 0)
      {
        mdSource = d.getValue();
      }
      else if ("Destination".compareTo(d.getName()) == 0 ||
               "DstCallerID".compareTo(d.getName()) == 0)
      {
        mdDestination = d.getValue();
      }
      else if ("StartTime".compareTo(d.getName()) == 0 ||
               "StartTime".compareTo(d.getValue()) == 0)
      {
        // An item whose value, not name, is "StartTime" also lands here, but only a name match is
        // parsed; a bad StartTime aborts the whole session start.
        try
        {
          if ("StartTime".compareTo(d.getName()) == 0)
          {
            mdStartTime = DateUtility.getSdfRFC3339().parse(d.getValue());
          }
        }
        catch (ParseException e)
        {
          LogUtility.error(logger, smContext.callId, "Cannot extract StartTime from metadata, bad value: " + d.getValue(), e);
          return false;
        }
      }
      else if ("Direction".compareTo(d.getName()) == 0)
      {
        mdDirection = d.getValue();
      }
      else if ("SrcCallerName".compareTo(d.getName()) == 0)
      {
        mdSourceName = d.getValue();
      }
      else if ("DstCallerName".compareTo(d.getName()) == 0)
      {
        mdDestinationName = d.getValue();
      }
    }
    
    // Whitespace-only values count as absent, so they neither create a participant nor stop the
    // Name fallback below from filling that side.
    if (mdName != null && mdName.trim().length() <= 0)
    {
      mdName = null;
    }
    if (mdSource != null && mdSource.trim().length() <= 0)
    {
      mdSource = null;
    }
    if (mdDestination != null && mdDestination.trim().length() <= 0)
    {
      mdDestination = null;
    }
    if (mdDirection != null && mdDirection.trim().length() <= 0)
    {
      mdDirection = null;
    }
    if (mdSourceName != null && mdSourceName.trim().length() <= 0)
    {
      mdSourceName = null;
    }
    if (mdDestinationName != null && mdDestinationName.trim().length() <= 0)
    {
      mdDestinationName = null;
    }

    // Name fills at most one missing side: for Incoming the destination first, for Outgoing the
    // source first. Example: Outgoing, Source absent, Destination "200" gives Name as the source;
    // any other Direction leaves both sides as they are.
    if (mdName != null && mdDirection != null)
    {
      if ("Incoming".compareTo(mdDirection) == 0)
      {
        if (mdDestination == null)
        {
          mdDestination = mdName;
        }
        else if (mdSource == null)
        {
          mdSource = mdName;
        }
      }
      else if ("Outgoing".compareTo(mdDirection) == 0)
      {
        if (mdSource == null)
        {
          mdSource = mdName;
        }
        else if (mdDestination == null)
        {
          mdDestination = mdName;
        }
      }
    }
        
    // Create Session MetaData
    //
    SessionMetaData smd = new SessionMetaData();
    // A fresh random id per session keys both the sequence numbers and the route.
    smd.setSessionId(UUID.randomUUID().toString());
    smd.setStartDateTime(mdStartTime);
    smd.setUnicast(Boolean.TRUE);
    smd.setMulticast(Boolean.FALSE);
    smd.setBroadcast(Boolean.FALSE);
    smd.setEmergency(Boolean.FALSE);
    
    // The source becomes the originator and the destination the other party, each shown by name
    // when one was given and by address otherwise; with neither present the participant list is
    // left unset.
    List<Participant> participants = new ArrayList<Participant>();
    if (mdSource != null)
    {
      Participant p = new Participant();
      p.setJoinDateTime(mdStartTime);
      p.setAddress(mdSource);
      p.setDisplayName((mdSourceName != null) ? mdSourceName : mdSource);
      p.setOriginator(Boolean.TRUE);
      p.setAsserted(Boolean.FALSE);
      participants.add(p);
    }
    if (mdDestination != null)
    {
      Participant p = new Participant();
      p.setJoinDateTime(mdStartTime);
      p.setAddress(mdDestination);
      p.setDisplayName((mdDestinationName != null) ? mdDestinationName : mdDestination);
      p.setOriginator(Boolean.FALSE);
      p.setAsserted(Boolean.FALSE);
      participants.add(p);
    }
    if (!participants.isEmpty())
    {
      smd.setParticipants(participants);
    }

    // Create and send the Session MetaData Announcement message
    //
    String sessionId = smd.getSessionId();
    long sessionStartTime = smd.getStartDateTime().getTime();
    // The sequence must exist before the announcement takes its first number; on a payload failure
    // it is ended again, and no route has been opened yet.
    smContext.sessionTopicSeqNoGenerator.startSequence(sessionId);
    SessionIpcMessage ipcMsg = new SessionIpcMessage();
    ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
    ipcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId);
    ipcMsg.sessionId = sessionId;
    ipcMsg.timeStamp = sessionStartTime;
    try
    {
      ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
    }
    catch (JAXBException e)
    {
      LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
      smContext.sessionTopicSeqNoGenerator.endSequence(sessionId);
      return false;
    }
    smContext.sessionTopicSender.openRoute(sessionId);
    smContext.sessionTopicSender.route(ipcMsg, sessionId);
    
    // Create and send the Session MetaData Start message
    //
    ipcMsg = new SessionIpcMessage();
    ipcMsg.messageType = SessionIpcMessageType.START;
    ipcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId);
    ipcMsg.sessionId = sessionId;
    ipcMsg.timeStamp = sessionStartTime;
    smContext.sessionTopicSender.route(ipcMsg, sessionId);

    // Stored last, so the session counts as active only after both messages were routed.
    sessionMetaData = smd;
    
    return true;
  }
  
  /**
   * The caller must set the end time first, as it is read unguarded. If serialisation fails, END
   * is still routed without a payload; then the route is closed, the sequence ended and the
   * session cleared.
   */
  private void endIpcSession()
  {
    if (!isIpcSessionActive())
    {
      return;
    }
    
    long sessionEndTime = sessionMetaData.getEndDateTime().getTime();
    
    // Create and send the Session MetaData End message
    //
    String sessionId = sessionMetaData.getSessionId();
    SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
    sessionIpcMsg.messageType = SessionIpcMessageType.END;
    sessionIpcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId);
    sessionIpcMsg.sessionId = sessionId;
    sessionIpcMsg.timeStamp = sessionEndTime;
    try
    {
      sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
    }
    catch (JAXBException e)
    {
      LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
    }
    smContext.sessionTopicSender.route(sessionIpcMsg, sessionId);
    
    smContext.sessionTopicSender.closeRoute(sessionId);
    smContext.sessionTopicSeqNoGenerator.endSequence(sessionId);
    sessionMetaData = null;
  }
  
  /**
   * On any start failure the streams already started are stopped, the session is recorded as zero
   * length with INTERNAL_ERROR and ended, so callers must recheck isIpcSessionActive afterwards.
   */
  private void startMediaIpcStreams()
  {
    long sessionStartTime = sessionMetaData.getStartDateTime().getTime();
    String sessionId = sessionMetaData.getSessionId();
    int streamId = 1;
    
    try
    {
      xmlIpcStream.start(sessionId, streamId, sessionStartTime);
      streamId++;
    }
    catch (IOException e)
    {
      LogUtility.error(logger, sessionId, "Cannot start Acom metadata publishing", e);
      // A zero-length session: end equals start, and each participant without a leave time leaves
      // at the start time with duration 0.
      sessionMetaData.setEndDateTime(sessionMetaData.getStartDateTime());
      sessionMetaData.setDuration(0L);
      sessionMetaData.setEndReason(SessionEndReason.INTERNAL_ERROR);
      for (Participant p : sessionMetaData.getParticipants())
      {
        if (p.getLeaveDateTime() != null) continue;
        p.setLeaveDateTime(sessionMetaData.getEndDateTime());
        p.setDuration(0L);
      }
      endIpcSession();
      return;
    }

    try
    {
      gpsIpcStream.start(sessionId, streamId, sessionStartTime);
      streamId++;
    }
    catch (IOException e)
    {
      LogUtility.error(logger, sessionId, "Cannot start GPS location publishing", e);
      sessionMetaData.setEndDateTime(sessionMetaData.getStartDateTime());
      sessionMetaData.setDuration(0L);
      sessionMetaData.setEndReason(SessionEndReason.INTERNAL_ERROR);
      for (Participant p : sessionMetaData.getParticipants())
      {
        if (p.getLeaveDateTime() != null) continue;
        p.setLeaveDateTime(sessionMetaData.getEndDateTime());
        p.setDuration(0L);
      }
      xmlIpcStream.stop(sessionStartTime);
      endIpcSession();
      return;
    }

    try
    {
      audioIpcStream.start(sessionId, streamId, sessionStartTime);
    }
    catch (IOException e)
    {
      LogUtility.error(logger, sessionId, "Cannot start RTP processing", e);
      sessionMetaData.setEndDateTime(sessionMetaData.getStartDateTime());
      sessionMetaData.setDuration(0L);
      sessionMetaData.setEndReason(SessionEndReason.INTERNAL_ERROR);
      for (Participant p : sessionMetaData.getParticipants())
      {
        if (p.getLeaveDateTime() != null) continue;
        p.setLeaveDateTime(sessionMetaData.getEndDateTime());
        p.setDuration(0L);
      }
      xmlIpcStream.stop(sessionStartTime);
      gpsIpcStream.stop(sessionStartTime);
      endIpcSession();
      return;
    }
    
    // Setup media message sequencing
    //
    Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();
    providerVector.add(xmlIpcStream);
    providerVector.add(gpsIpcStream);
    providerVector.add(audioIpcStream);
    // The providers are added in the order the streams were started and numbered: XML, GPS, audio.
    mediaMessageSequencer = new MediaIpcMessageSequencer(providerVector);

    // Set active jitter buffer size
    //
    rtpPacketBroker.setRtpJitterBufferSize(JB_ACTIVE_SIZE);
  }
  
  /**
   * Flushes buffered audio, stops all streams, routes trailing media messages and, only if an end
   * time is already set, moves it later to the stream end. Example: stop at 10:00:05 with stream
   * time at 10:00:07 gives an end of 10:00:07 and a duration recomputed from the start.
   */
  private void endMediaIpcStreams()
  {
    try
    {
      rtpPacketBroker.publish(true);
    }
    catch (RtpException e)
    {
      LogUtility.error(logger, smContext.callId, "Failed to flush RTP jitter buffer", e);
    }

    // Set idle jitter buffer size
    //
    rtpPacketBroker.setRtpJitterBufferSize(JB_IDLE_SIZE);

    // Flush the media ipc streams
    //
    long streamEndTime = audioIpcStream.getStreamTime();
    // All three streams stop at one time, the largest of their three stream times.
    if (xmlIpcStream.getStreamTime() > streamEndTime) streamEndTime = xmlIpcStream.getStreamTime(); 
    if (gpsIpcStream.getStreamTime() > streamEndTime) streamEndTime = gpsIpcStream.getStreamTime(); 
    audioIpcStream.stop(streamEndTime);
    xmlIpcStream.stop(streamEndTime);
    gpsIpcStream.stop(streamEndTime);
    
    // Publish any trailing sequenced media ipc messages
    //
    List<MediaIpcMessage> ipcMsgList = mediaMessageSequencer.getAll();
    for (MediaIpcMessage ipcMsg : ipcMsgList)
    {
      smContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
    }
    
    // Extend the session end time to the stream end time if the streams ran later
    //
    if (sessionMetaData.getEndDateTime() != null)
    {
      long sessionEndTime = sessionMetaData.getEndDateTime().getTime();
      if (sessionEndTime < streamEndTime)
      {
        sessionMetaData.setEndDateTime(new Date(streamEndTime));
        sessionMetaData.setDuration(sessionMetaData.getEndDateTime().getTime() - sessionMetaData.getStartDateTime().getTime());
        // Participants that already have a leave time keep their leave time and duration.
        for (Participant p : sessionMetaData.getParticipants())
        {
          if (p.getLeaveDateTime() != null) continue;
          p.setLeaveDateTime(sessionMetaData.getEndDateTime());
          p.setDuration(sessionMetaData.getEndDateTime().getTime() - p.getJoinDateTime().getTime());
        }
      }
    }
  }
  
  /**
   * Starts idle: no session, the large jitter buffer, and the broker delivering packets to the
   * audio stream.
   */
  public AcomSessionManager(AcomSessionManagerContext smContext)
  {
    this.smContext = smContext;
    
    this.sessionMetaData = null;
    
    // Create the IPC stream context
    //
    MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
    ipcContext.sessionTopicSender = smContext.sessionTopicSender;
    ipcContext.sessionTopicSeqNoGenerator = smContext.sessionTopicSeqNoGenerator;
    EventStreamTimeProvider eventStreamTimeProvider = new EventStreamTimeProvider();
    // Both event streams share one time provider and the audio stream's context.
    audioIpcStream = new RtpAudioIpcStream(ipcContext, smContext.audioMediaFormat);
    xmlIpcStream = new SipXmlEventIpcStream(ipcContext, eventStreamTimeProvider);
    gpsIpcStream = new NmeaEventIpcStream(ipcContext, eventStreamTimeProvider);

    // Setup the RTP Packet handling
    //
    this.rtpPacketBroker = new RtpPacketBroker();
    rtpPacketBroker.setRtpJitterBufferSize(JB_IDLE_SIZE);
    rtpPacketBroker.subscribe(this.audioIpcStream);
  }
  
  /**
   * Messages arriving while no session is active are dropped unless they carry a start; a start
   * and a stop in one message open and close the session in one call.
   */
  public void handleMetadata(Metadata metadata)
  {
    Date mdUpdateTime = new Date();
    Date mdStopTime = null;
    boolean isStart = false;
    boolean isUpdate = false;
    boolean isStop = false;
    
    // Determine the message kind and its update and stop times
    //
    for (Metadata.Data d : metadata.getData())
    {
      // Start detection matches the name or the value, the same test startIpcSession applies.
      if ("StartTime".compareTo(d.getName()) == 0 ||
          "StartTime".compareTo(d.getValue()) == 0)
      {
        isStart = true;
      }
      else if ("UpdateTime".compareTo(d.getName()) == 0 ||
               "UpdateTime".compareTo(d.getName()) == 0)
      {
        isUpdate = true;
        try
        {
          // An unparseable UpdateTime falls back to the message's arrival time.
          mdUpdateTime = DateUtility.getSdfRFC3339().parse(d.getValue());
        }
        catch (ParseException e)
        {
          LogUtility.error(logger, smContext.callId, "Cannot extract UpdateTime from metadata, bad value: " + d.getValue(), e);
          LogUtility.warn(logger, smContext.callId, "Using UpdateTime: " + DateUtility.getSdfRFC3339().format(mdUpdateTime));
        }
      }
      else if ("StopTime".compareTo(d.getName()) == 0)
      {
        isStop = true;
        try
        {
          mdStopTime = DateUtility.getSdfRFC3339().parse(d.getValue());
        }
        catch (ParseException e)
        {
          LogUtility.error(logger, smContext.callId, "Cannot extract StopTime from metadata, bad value: " + d.getValue(), e);
          // An unparseable StopTime falls back to now, which then serves both as the media
          // timestamp and as the session end time.
          mdStopTime = new Date();
          LogUtility.warn(logger, smContext.callId, "Using StopTime: " + DateUtility.getSdfRFC3339().format(mdStopTime));
        }
      }
    }

    // A message that includes a start or a stop is not treated as an update;
    // a stop also supplies the time for the media messages.
    //
    if (isStart)
    {
      isUpdate = false;
    }
    if (isStop)
    {
      isUpdate = false;
      mdUpdateTime = mdStopTime;
    }

    // Media timestamp chosen here: the stop time if present, else the session start time for a
    // start, else the UpdateTime or arrival time.
    if (isStart && !isIpcSessionActive())
    {
      if (!startIpcSession(metadata))
      {
        return;
      }
      startMediaIpcStreams();
      // startMediaIpcStreams ends the session itself when a stream fails to start.
      if (!isIpcSessionActive())
      {
        return;
      }
      if (!isStop)
      {
        // If this is a start which is not accompanied by a stop, use the
        // session start time as the time for the other media messages
        //
        mdUpdateTime = sessionMetaData.getStartDateTime();
      }
    }
    
    // Reached with no session for non-start messages and for starts whose session could not be
    // opened.
    if (!isIpcSessionActive())
    {
      return;
    }

    // Flush the RTP jitter buffer
    //
    try
    {
      // Buffered audio is flushed to the audio stream before the metadata event is given to the
      // XML stream.
      rtpPacketBroker.publish(true);
    }
    catch (RtpException e)
    {
      LogUtility.error(logger, smContext.callId, "Failed to flush RTP jitter buffer", e);
    }

    // Send the full metadata message via XML Stream
    //
    try
    {
      // A serialisation failure is only logged; the location sentences are still sent.
      xmlIpcStream.handleXml(AcomXmlUtility.toXml(metadata, false), mdUpdateTime.getTime());
    }
    catch (JAXBException e)
    {
      LogUtility.error(logger, sessionMetaData.getSessionId(), "Cannot serialise Acom metadata", e);
    }

    // Send any NMEA sentances via the GPS stream
    //
    String mdSrcLocation = null;
    String mdDstLocation = null;
    // The last item of each name wins, blank values are skipped, and the source sentence goes
    // before the destination one.
    for (Metadata.Data d : metadata.getData())
    {
      if ("SrcLocationInformation".compareTo(d.getName()) == 0)
      {
        mdSrcLocation = d.getValue();
      }
      else if ("DstLocationInformation".compareTo(d.getName()) == 0)
      {
        mdDstLocation = d.getValue();
      }
    }
    if (mdSrcLocation != null && mdSrcLocation.trim().length() > 0)
    {
      gpsIpcStream.handleNmeaSentance(mdSrcLocation, mdUpdateTime.getTime());
    }
    if (mdDstLocation != null && mdDstLocation.trim().length() > 0)
    {
      gpsIpcStream.handleNmeaSentance(mdDstLocation, mdUpdateTime.getTime());
    }

    // Updates end here; a message carrying none of the three markers also reaches the end without
    // further effect.
    if (isUpdate)
    {
      return;
    }

    if (isStop)
    {
      sessionMetaData.setEndDateTime(mdStopTime);
      // Example: start 10:00:00 and stop 10:01:30 give a duration of 90000 ms.
      sessionMetaData.setDuration(sessionMetaData.getEndDateTime().getTime() - sessionMetaData.getStartDateTime().getTime());
      sessionMetaData.setEndReason(SessionEndReason.NORMAL);
      for (Participant p : sessionMetaData.getParticipants())
      {
        if (p.getLeaveDateTime() != null) continue;
        p.setLeaveDateTime(sessionMetaData.getEndDateTime());
        p.setDuration(p.getLeaveDateTime().getTime() - p.getJoinDateTime().getTime());
      }

      // Streams are flushed before END, so trailing media precedes the end message on the route.
      endMediaIpcStreams();
      endIpcSession();
    }
  }
  
  /**
   * Packets enter the broker whether or not a session is active; only while one is active is the
   * buffer read and sequenced media routed.
   */
  public void handleRtpPacket(RtpPacket rtpPacket)
  {
    // Reset the packet broker on an RTP marker or a change of SSRC
    if (rtpPacket.isMark() ||
        (rtpPacketBroker.getLastPacketSsrc() != 0 && rtpPacket.getSsrcIdentifier() != rtpPacketBroker.getLastPacketSsrc()))
    {
      // A last SSRC of 0 counts as no earlier packet, so the very first packet does not cause a
      // reset.
      rtpPacketBroker.reset();
    }
    
    try
    {
      rtpPacketBroker.accept(rtpPacket);
    }
    catch (RtpException e)
    {
      LogUtility.error(logger, smContext.callId, "Failed to add to RTP jitter buffer", e);
    }

    if (isIpcSessionActive())
    {
      try
      {
        // A non-flushing read, unlike the publish(true) flushes done when metadata arrives and
        // when streams end.
        rtpPacketBroker.publish(false);
      }
      catch (RtpException e)
      {
        LogUtility.error(logger, smContext.callId, "Failed to read from RTP jitter buffer", e);
      }
      
      // Publish the next sequenced media messages for this session
      //
      List<MediaIpcMessage> ipcMsgList = mediaMessageSequencer.getNext();
      for (MediaIpcMessage ipcMsg : ipcMsgList)
      {
        smContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
      }
    }
  }

  /**
   * For an active session the end time is still unset here, so the extension step in
   * endMediaIpcStreams is skipped and the end time is set below instead.
   */
  public void endSession(SessionEndReason endReason)
  {
    if (!isIpcSessionActive())
    {
      return;
    }

    // Flush media streams
    //
    endMediaIpcStreams();
    
    long streamEndTime = audioIpcStream.getStreamTime();
    // Example: with no audio the stream time is 0, so the wall-clock time becomes the end time.
    long sessionEndTime = (streamEndTime <= 0) ? System.currentTimeMillis() : streamEndTime;
    sessionMetaData.setEndDateTime(new Date(sessionEndTime));
    sessionMetaData.setDuration(sessionEndTime - sessionMetaData.getStartDateTime().getTime());
    sessionMetaData.setEndReason(endReason);
    for (Participant p : sessionMetaData.getParticipants())
    {
      if (p.getLeaveDateTime() != null) continue;
      p.setLeaveDateTime(sessionMetaData.getEndDateTime());
      p.setDuration(sessionMetaData.getEndDateTime().getTime() - p.getJoinDateTime().getTime());
    }
    endIpcSession();
  }
}
