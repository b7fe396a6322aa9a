/*
 * Feeds each interleaved RTP packet to the audio IPC stream registered for its channel id, then
 * routes the media messages the sequencer has ready to the session topic. Packets on channels with
 * no registered stream are dropped without notice. Once the sequencer has been cleared, only the
 * stream feeding remains.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.rtspms.sm.RtspInterleavedRtpPacket;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspInterleavedMediaAction extends FsmGenericAction<RtspInterleavedRtpPacket> 
{
   // ========================================================================
   
   // Logger
   private static Logger logger = LoggerFactory.getLogger(OnRtspInterleavedMediaAction.class);
   
   // ========================================================================
   
   private RtspRfcRecordingSessionFsmContext fsmContext;
   
   // ========================================================================


   public OnRtspInterleavedMediaAction(
         RtspRfcRecordingSessionFsmContext fsmContext
      )
   {
      this.fsmContext = fsmContext;
   }


   @SuppressWarnings("boxing")
   @Override
   public FsmTransition execute(RtspInterleavedRtpPacket rirp) 
   {
      // The int channel id is autoboxed, hence the suppressed warning, because the stream map is
      // keyed by Integer.
      Integer key = rirp.getChannelId();
      
      RtpAudioIpcStream rtpIpcStream = fsmContext.rtpIpcStreamMap.get(key);
      if(rtpIpcStream != null   )
      {
         rtpIpcStream.handleRtpPacket(rirp.getRtpPacket());
      }
      
      if(fsmContext.mediaMessageSequencer != null )
      {
         // getNext runs after every packet, even one with no matching stream, so ready messages go
         // out as packets arrive.
         List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getNext();
            
         for(MediaIpcMessage ipcMsg : ipcMsgList )
         {
            fsmContext.rsContext.sessionTopicSender.route(ipcMsg,fsmContext.sessionId);
         }
      }

      // Returns null as the transition result after handling the packet.
      return null;
   }

   @Override
   public FsmTransition onThrowable(Throwable t, RtspInterleavedRtpPacket rirp) 
   {
      // Logs the throwable under the session id and returns null instead of a transition.
      LogUtility.error(logger,fsmContext.sessionId,"Unexpected",t);
      return null;
   }


}
