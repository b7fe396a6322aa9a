/*
 * Pairs an interleaved channel number with the RtpPacket parsed from that channel's bytes, ready
 * to hand to a recording session.
 */
package com.dorlatro.appliance.rtspms.sm;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;

/**
 * An RTP packet received interleaved on an RTSP channel.
 */
public class RtspInterleavedRtpPacket
{
   private int channelId;
   private RtpPacket rtpPacket;
   
   /**
    * Parses eagerly, so malformed bytes throw RtpException and no instance is created.
    */
   public RtspInterleavedRtpPacket( int _channelId, byte[] packetBytes ) throws RtpException
   {
      channelId = _channelId;
      rtpPacket = new RtpPacket( packetBytes );
   }
   
   public int getChannelId()
   {
      return channelId;
   }
   
   public RtpPacket getRtpPacket()
   {
      return rtpPacket;
   }
}
