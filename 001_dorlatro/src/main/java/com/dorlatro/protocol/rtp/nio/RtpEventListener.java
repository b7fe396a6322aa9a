package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpToneEvent;

import java.util.List;

/**
 * Receives RTP events (RFC 2833 and RFC 4733) detected in an RTP stream.
 */
public interface RtpEventListener {

  /**
   * Handle completed named events (DTMF digits and other named events).
   * 
   * @param rtpEventList Completed named events, in order
   */
  public void handleRtpNamedEvent(List<RtpNamedEvent> rtpEventList);

  /**
   * Handle tone events.
   * 
   * @param rtpEventList Tone events, in order
   */
  public void handleRtpToneEvent(List<RtpToneEvent> rtpEventList);

}
