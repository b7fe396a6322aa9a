package com.dorlatro.protocol.rtp.nio;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Generates the 16-bit sequence numbers of an RTP stream we send. The first
 * number is random (RFC 3550, 5.1); the numbers wrap after 65535.
 */
public class RtpSeqNoGenerator {

  private int seqNo;

  public RtpSeqNoGenerator() {
    seqNo = ThreadLocalRandom.current().nextInt(0x10000);
  }

  /**
   * Return the next sequence number.
   * 
   * @return Sequence number (0 - 65535)
   */
  public synchronized int getSeqNo() {
    int s = seqNo;
    seqNo = (seqNo + 1) & 0xFFFF;
    return s;
  }

}
