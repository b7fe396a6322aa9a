package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpNamedEventDetector;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.util.LinkedList;
import java.util.List;

/**
 * This class provides a utility to accept RTP packets for ordering, and to
 * publish said packets in order to a series of registered listeners.
 * <p>
 * The class keeps track of jitter buffer overflows (classified as a
 * forward jump greater than the specified jitter buffer size), packets with
 * timestamps before the last published packet and packets that have not
 * arrived between a jump based on the jitter buffer size.
 */
public class RtpPacketBroker {
  // RTP packet jitter buffer
  private RtpPacketJitterBuffer rtpJitterBuffer;
  // Number of (out of order) RTP packets to wait before processing overflow condition
  private int rtpJitterBufferSize;
  // Time-stamp of last RTP packet read from the packet jitter buffer
  private long lastPacketTimeStamp;
  // SSRC of last RTP packet read from the packet jitter buffer
  private long lastPacketSsrc;
  // Payload type for RTP named events
  private int rtpNamedEventPt;
  // Sequence number for current RTP named event sequence (-1 no event)
  private int rtpNamedEventSeqNo;
  // RTP event detector
  private RtpNamedEventDetector rtpNamedEventDetector;
  // List of RTP packet listeners
  private List<RtpPacketListener> rtpPacketListenerList;
  // List of RTP event listeners
  private List<RtpEventListener> rtpEventListenerList;

  /**
   * Publish an RTP packet to registered RTP packet listeners.
   * 
   * @param rtpPacket RTP packet to be published
   * @throws RtpException Unexpected error
   */
  private void publish(RtpPacket rtpPacket) throws RtpException {
    // With no packet listeners the packet is dropped, but it has already been taken out of the
    // jitter buffer and counted by the caller.
    if (rtpPacketListenerList.isEmpty()) {
      return;
    }

    // The first listener that throws stops delivery to the rest, and the wrapped exception ends
    // the current publish loop.
    for (RtpPacketListener l : rtpPacketListenerList) {
      try {
        l.handleRtpPacket(rtpPacket);
      } catch (Throwable t) {
        throw new RtpException("Unexpected", t);
      }
    }
  }

  /**
   * Publish an RTP event to register RTP event listeners.
   * 
   * @param rtpEventList List of RTP events to publish
   * @throws RtpException Unexpected error
   */
  private void publish(List<RtpNamedEvent> rtpEventList) throws RtpException {
    if (rtpEventListenerList.isEmpty()) {
      return;
    }
    // A null or empty list from the detector notifies no one.
    if ((rtpEventList == null) || rtpEventList.isEmpty()) {
      return;
    }

    for (RtpEventListener l : rtpEventListenerList) {
      try {
        l.handleRtpNamedEvent(rtpEventList);
      } catch (Throwable t) {
        throw new RtpException("Unexpected", t);
      }
    }
  }

  /**
   * Create new RTP packet broker.
   */
  public RtpPacketBroker() {
    rtpJitterBuffer = new RtpPacketJitterBuffer();
    // By default a non-flushing publish leaves up to 6 packets buffered. For example, 9 buffered
    // packets lead to 3 being published.
    rtpJitterBufferSize = 6;
    lastPacketTimeStamp = 0;
    lastPacketSsrc = 0;
    rtpNamedEventDetector = new RtpNamedEventDetector();
    // Starting from the detector's current sequence number means only events detected later are
    // published.
    rtpNamedEventSeqNo = rtpNamedEventDetector.getEventSeqNo();
    // Named event handling starts disabled, as -1 is documented for setRtpNamedEventPt.
    rtpNamedEventPt = -1;
    rtpPacketListenerList = new LinkedList<RtpPacketListener>();
    rtpEventListenerList = new LinkedList<RtpEventListener>();
  }

  /**
   * Return the number of out-of-order RTP packets we will hold before
   * attempting to re-organize things.
   * 
   * @return Number of out-of-order RTP packets
   */
  public int getRtpJitterBufferSize() {
    return rtpJitterBufferSize;
  }

  /**
   * Specify the number of out-of-order RTP packets we will hold before
   * attempting to re-organize things.
   * 
   * @param rtpPacketCnt Packet count out-of-order buffer
   */
  public void setRtpJitterBufferSize(int rtpPacketCnt) {
    // Zero is allowed. Each non-flushing publish then drains the buffer completely.
    if (rtpPacketCnt < 0) {
      throw new IllegalArgumentException("Packet count must be >= 0");
    }
    rtpJitterBufferSize = rtpPacketCnt;
  }

  /**
   * Number of RTP packets that we were unable to re-order. This should be
   * 0 unless we ran out of room for out-of-order packets.
   * 
   * @return RTP packet overflow count
   */
  public long getOverflowPacketCnt() {
    return rtpJitterBuffer.getOverflowPacketCount();
  }

  /**
   * Number of RTP packets that we saw but did not forward due to an
   * earlier time-stamp. This typically means duplicate packets, but it is
   * possible that strange network things happened.
   * 
   * @return Early RTP packet count
   */
  public long getEarlyPacketCnt() {
    return rtpJitterBuffer.getEarlyPacketCount();
  }

  /**
   * Number of RTP packets that we presumed to have arrived late due to a
   * jump in the overall serial numbers based on the jitter buffer
   * overflow size, but that never appeared later.
   * 
   * @return Missing RTP packet count
   */
  public long getMissingPacketCnt() {
    return rtpJitterBuffer.getMissingPacketCount();
  }

  /**
   * Return the time-stamp of the last packet we got from the jitter
   * buffer. The time-stamp is in milliseconds after epoch when the packet
   * was read.
   * 
   * @return Last packet time-stamp
   */
  public long getLastPacketTimeStamp() {
    return lastPacketTimeStamp;
  }

  /**
   * Return the SSRC of the last packet we got from the jitter buffer.
   * 
   * @return Last packet SSRC
   */
  public long getLastPacketSsrc() {
    return lastPacketSsrc;
  }

  /**
   * Indicate the payload type to watch for in order to notify RTP event
   * listeners. Specify -1 to disable RTP event processing.
   * 
   * @param rtpNamedEventPt RTP named event payload type
   */
  public void setRtpNamedEventPt(int rtpNamedEventPt) {
    // The value is not checked. It is compared with each packet's payload type when the packet
    // leaves the buffer.
    this.rtpNamedEventPt = rtpNamedEventPt;
  }

  /**
   * Reset the packet broker to process a new sequence (or rather reset the
   * sequence numbers).
   */
  public void reset() {
    // Timestamp, SSRC, listeners, buffer size and event payload type all survive a reset.
    rtpJitterBuffer.reset();
    // A fresh detector drops any partly seen event. The sequence number is re-read so later
    // comparisons use the new detector's numbering.
    rtpNamedEventDetector = new RtpNamedEventDetector();
    rtpNamedEventSeqNo = rtpNamedEventDetector.getEventSeqNo();
  }

  /**
   * Subscribe to receive acceptable RTP packets.
   * 
   * @param rtpPacketListener RTP packet listener
   */
  public void subscribe(RtpPacketListener rtpPacketListener) {
    if (rtpPacketListener == null) {
      throw new IllegalArgumentException("Specify a listener for RTP packets");
    }

    // Adding the same listener twice is ignored, so each listener is called once per packet.
    if (!rtpPacketListenerList.contains(rtpPacketListener)) {
      rtpPacketListenerList.add(rtpPacketListener);
    }
  }

  /**
   * Unsubscribe to receive acceptable RTP packets.
   * 
   * @param rtpPacketListener RTP packet listener
   */
  public void unsubscribe(RtpPacketListener rtpPacketListener) {
    if (rtpPacketListener == null) {
      return;
    }

    rtpPacketListenerList.remove(rtpPacketListener);
  }

  /**
   * Subscribe to receive RTP notifications per RFC2833
   * and RFC4733.
   * 
   * @param rtpEventListener RTP notification listener
   */
  public void subscribe(RtpEventListener rtpEventListener) {
    if (rtpEventListener == null) {
      throw new IllegalArgumentException("Specify a listener for RTP events");
    }

    if (!rtpEventListenerList.contains(rtpEventListener)) {
      rtpEventListenerList.add(rtpEventListener);
    }
  }

  /**
   * Unsubscribe to receive RTP notifications per RFC2833
   * and RFC4733.
   * 
   * @param rtpEventListener RTP event listener
   */
  public void unsubscribe(RtpEventListener rtpEventListener) {
    if (rtpEventListener == null) {
      return;
    }

    rtpEventListenerList.remove(rtpEventListener);
  }

  /**
   * Accept an RTP packet for re-ordering.
   * 
   * @param rtpPacket RTP packet to be accepted
   * @throws RtpException Unexpected error
   */
  public void accept(RtpPacket rtpPacket) throws RtpException {
    if (rtpPacket == null) {
      throw new IllegalArgumentException("Specify an RTP packet");
    }

    // The packet must carry a header, because its timestamp is read right after buffering. The
    // datagram pipe always sets one.
    rtpJitterBuffer.add(rtpPacket);

    // This only moves forward, so it holds the latest read time of any accepted packet, whatever
    // order packets are accepted in.
    if (rtpPacket.getPacketHeader().getTimeStamp() > lastPacketTimeStamp) {
      lastPacketTimeStamp = rtpPacket.getPacketHeader().getTimeStamp();
    }

    // Unlike the timestamp, this is overwritten on every accepted packet, in arrival order.
    lastPacketSsrc = rtpPacket.getSsrcIdentifier();
  }

  /**
   * Process and publish RTP packets in order to registered listeners. At
   * most, we will process a jitter buffer overflow size of packets (and
   * we might process less depending on the specific out-of-order nature
   * of the arriving RTP packets). This should be called after the RTP
   * pipe reads packets.
   * <p>
   * NOTE: This implies that the oldest RTP packets might be delayed in
   * processing until more RTP packets arrive from the pipe!
   * 
   * @return The number of RTP packets published.
   * @throws RtpException Unexpected error
   */
  public int publish() throws RtpException {
    return publish(false);
  }

  /**
   * Process and publish RTP packets in order to registered listeners. This
   * method is to be called with the flush flag set to true to force ALL
   * packets out (such as when we are shutting down communication).
   * 
   * @param flushCache If true, flush the RTP packet jitter buffer.
   * @return The number of RTP packets published.
   * @throws RtpException Unexpected error
   */
  public int publish(boolean flushCache) throws RtpException {
    int packetCnt = 0;

    boolean done = false;
    while (!done) {
      // A flush drains until the buffer is empty. Otherwise the loop stops once the count is at or
      // below the jitter buffer size.
      done = (flushCache ? rtpJitterBuffer.isEmpty() :
          (rtpJitterBuffer.getPacketCount() <= rtpJitterBufferSize));
      if (done) {
        break;
      }

      RtpPacket rtpPacket = rtpJitterBuffer.get();
      // The count includes named-event packets and null gaps, not only packets delivered to packet
      // listeners.
      ++packetCnt;

      // Named event packets go to the detector instead of the packet listeners
      if ((rtpPacket != null) && (rtpPacket.getPayloadType() == rtpNamedEventPt)) {
        rtpNamedEventDetector.processEvent(rtpPacket);
        // Event listeners are notified only when the detector's sequence number has moved past the
        // last one published.
        if (rtpNamedEventSeqNo < rtpNamedEventDetector.getEventSeqNo()) {
          rtpNamedEventSeqNo = rtpNamedEventDetector.getEventSeqNo();
          // The sequence number advances before publishing, so an event whose listener throws is
          // not published again.
          publish(rtpNamedEventDetector.getLastEventList());
        }
      }

      // The RTP packet will be null for timed out sequence numbers that
      // did not show up.
      else {
        // A null gap marker is passed to packet listeners as null.
        publish(rtpPacket);
      }
    }

    return packetCnt;
  }

}
