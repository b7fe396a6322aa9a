/*
 * Closes out a recording session. It finds a common end time from the last timestamps of all media
 * streams and stops every stream at that time. It then sends any pending media messages to the
 * session topic and fills in end time, duration and end reason on the metadata and on open
 * participants. Last, it publishes an END message and closes the topic route and the
 * sequence-number series. Order matters: the end time is known before any stream stops, media
 * messages go out before END, and END is numbered and routed before route and sequence are closed.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmBasicAction 
{
   // ========================================================================
   
   // Logger
   private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);
   
   // ========================================================================
   
   private RtspRfcRecordingSessionFsmContext fsmContext;
   
   private RtspRecordingSessionContext rsContext;
   
   /**
    * Written into the metadata by execute; it stays TERMINATED unless setEndReason is called
    * before execute.
    */
   private SessionEndReason endReason;
   
   // ========================================================================

   
   public EndProcessingAction(RtspRfcRecordingSessionFsmContext fsmContext)
   {
      this.fsmContext = fsmContext;
      this.rsContext = this.fsmContext.rsContext;
      this.endReason = SessionEndReason.TERMINATED;
   }
   
   public void setEndReason(SessionEndReason endReason)
   {
      this.endReason = endReason;
   }

   public void execute() 
   {
      // ====================================================================
      // Find end time
      long streamEndTime = 0;
      for(RtpAvpStream rtpAvpStream : fsmContext.rtpUdpStreamVector)
      {
         // Flush
         rtpAvpStream.flush();
         
         streamEndTime = (streamEndTime < rtpAvpStream.getLastTimeStamp())?rtpAvpStream.getLastTimeStamp():streamEndTime;
      }
      
      for(RtpAudioIpcStream rtpIpcStream : fsmContext.rtpIpcStreamMap.values() )
      {
         streamEndTime = (streamEndTime < rtpIpcStream.getLastTimeStamp())?rtpIpcStream.getLastTimeStamp():streamEndTime;
      }
      
      // Stop the channels
      for(RtpAvpStream rtpAvpStream : fsmContext.rtpUdpStreamVector)
      {
         rtpAvpStream.stop(streamEndTime);
         rtpAvpStream.close();
      }
      
      for(RtpAudioIpcStream rtpIpcStream : fsmContext.rtpIpcStreamMap.values() )
      {
         rtpIpcStream.stop(streamEndTime);
      }

      // ====================================================================
      if(fsmContext.mediaMessageSequencer != null )
      {
         // Drains every message the sequencer still holds and routes each under the session id,
         // then clears the providers and drops the sequencer. The interleaved-media action checks
         // the sequencer for null, so packets arriving later route no media messages.
         List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();
         
         for(MediaIpcMessage ipcMsg : ipcMsgList )
         {
            rsContext.sessionTopicSender.route(ipcMsg,fsmContext.sessionId);
         }
         
         fsmContext.mediaMessageProviderList.clear();
         fsmContext.mediaMessageSequencer = null;
      }
      
      // ======================================================================
      long sessionEndTime = (streamEndTime <= 0)?fsmContext.sessionMetaData.getStartDateTime().getTime():streamEndTime;

      fsmContext.sessionMetaData.setEndDateTime(new Date(sessionEndTime));
      fsmContext.sessionMetaData.setDuration(sessionEndTime - fsmContext.sessionMetaData.getStartDateTime().getTime());
      fsmContext.sessionMetaData.setEndReason(endReason);
      
      if(fsmContext.sessionMetaData.getParticipants() != null )
      {
         for(Participant p : fsmContext.sessionMetaData.getParticipants() )
         {
            // Participants who already left keep their own leave time; only open ones are closed
            // at the session end, with duration counted from their own join time.
            if(p.getLeaveDateTime() != null )continue;
            
            p.setLeaveDateTime(new Date(sessionEndTime));
            p.setDuration(sessionEndTime - p.getJoinDateTime().getTime());
         }
      }
      
      SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
      sessionIpcMsg.messageType = SessionIpcMessageType.END;
      // Numbered by the same per-session generator as earlier session-topic messages, before
      // endSequence retires that series below.
      sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
      sessionIpcMsg.sessionId = fsmContext.sessionId;
      sessionIpcMsg.timeStamp = sessionEndTime;
      try 
      {
         sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
      } 
      catch (JAXBException e) 
      {
         LogUtility.error(logger,fsmContext.sessionId,"Cannot create IPC payload",e);
      }
      
      // END is the last message routed. closeRoute and then endSequence follow, so nothing more is
      // sent or numbered for this session here.
      rsContext.sessionTopicSender.route(sessionIpcMsg,fsmContext.sessionId);
      rsContext.sessionTopicSender.closeRoute(fsmContext.sessionId);

      rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
   }

   /**
    * Logs the throwable under the session id and returns null instead of a transition.
    */
   public FsmTransition onThrowable(Throwable t) 
   {
      LogUtility.error(logger,fsmContext.sessionId,"Unexpected",t);
      return null;
   }

}
