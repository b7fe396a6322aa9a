package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpPacket;

/**
 * Receives RTP packets from an RTP packet pipe, channel or broker.
 */
public interface RtpPacketListener {

  /**
   * Handle an RTP packet.
   * 
   * @param rtpPacket RTP packet; a broker hands out null for a packet that
   *        never arrived
   */
  public void handleRtpPacket(RtpPacket rtpPacket);

}
