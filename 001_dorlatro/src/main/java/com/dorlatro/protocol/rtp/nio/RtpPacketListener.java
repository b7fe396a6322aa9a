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

  /**
   * Return the next RTP packet the listener wants sent back down the pipe
   * it listens to (e.g. a heartbeat); the reader of the pipe sends these
   * until null comes back.
   * 
   * @return RTP packet to send, or null if none is pending
   */
  public default RtpPacket pendingRtpPacket() {
    return null;
  }

}
