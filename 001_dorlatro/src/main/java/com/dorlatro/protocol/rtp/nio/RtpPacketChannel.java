package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * This class provides an RTP packet communications channel on top of an
 * RTP packet {@link RtpPacketPipe}. Once opened (using the
 * {@link #open()} method), the channel will listen on the RTP packet pipe
 * and forward properly ordered RTP packets to registered RTP packet
 * listeners.
 * <p>
 * RTP packets can also be closed using standard {@link #close()} and
 * method.
 * <p>
 * The purpose of this class is to re-order the RTP packets received by the
 * {@link RtpPacketPipe}, if at all possible.
 */
public class RtpPacketChannel {

  private RtpPacketBroker rtpPacketBroker;
  private RtpPacketPipe rtpPacketPipe;
  private RtpPacketListener rtpPacketListener;
  private RtpEventListener rtpEventListener;
  private long readPacketCnt;
  private long publishedPacketCnt;
  private long overflowPacketCnt;
  private long earlyPacketCnt;
  private long missingPacketCnt;

  /**
   * Create an RTP packet channel using the given RTP packet pipe.
   * 
   * @param rtpPacketPipe RTP packet pipe.
   */
  public RtpPacketChannel(RtpPacketPipe rtpPacketPipe) {
    if (rtpPacketPipe == null) {
      throw new IllegalArgumentException("Unspecified RTP packet pipe");
    }
    rtpPacketBroker = new RtpPacketBroker();
    this.rtpPacketPipe = rtpPacketPipe;
    // The pipe hands every received packet straight to the broker. Broker failures drop only that
    // packet; runtime exceptions reach the pipe, which wraps them in IOException.
    this.rtpPacketPipe.setRtpPacketListener(
        new RtpPacketListener() {
          @Override
          public void handleRtpPacket(RtpPacket rtpPacket) {
            try {
              rtpPacketBroker.accept(rtpPacket);
            } catch (RtpException e) {
              // Packet is dropped
            }
          }
        }
    );
    rtpPacketListener = null;
    rtpEventListener = null;
    readPacketCnt = 0;
    publishedPacketCnt = 0;
    overflowPacketCnt = 0;
    earlyPacketCnt = 0;
    missingPacketCnt = 0;
  }

  /**
   * Return the local socket address for this channel (assumes that a local
   * socket address was specified).
   * 
   * @return Local socket address
   */
  public InetSocketAddress getLocalSocketAddress() {
    return rtpPacketPipe.getLocalSocketAddress();
  }

  /**
   * Return the remote socket address for this channel (assumes that a
   * remote socket address was specified).
   * 
   * @return Remote socket address
   */
  public InetSocketAddress getRemoteSocketAddress() {
    return rtpPacketPipe.getRemoteSocketAddress();
  }

  /**
   * Return the number of out-of-order RTP packets we will hold before
   * attempting to re-organize things.
   * 
   * @return Number of out-of-order RTP packets
   */
  public int getRtpJitterBufferSize() {
    return rtpPacketBroker.getRtpJitterBufferSize();
  }

  /**
   * Specify the number of out-of-order RTP packets we will hold before
   * attempting to re-organize things.
   * 
   * @param rtpPacketCnt Packet count for out-of-order buffer
   */
  public void setRtpJitterBufferSize(int rtpPacketCnt) {
    // Rejected here so the broker is never called with a negative count.
    if (rtpPacketCnt < 0) {
      throw new IllegalArgumentException("Packet count must be >= 0");
    }
    rtpPacketBroker.setRtpJitterBufferSize(rtpPacketCnt);
  }

  /**
   * Specify a listener for audio packet events. Specify null to de-register
   * the currently registered listener.
   * 
   * @param rtpPacketListener RTP packet listener to notify
   */
  public void setRtpPacketListener(RtpPacketListener rtpPacketListener) {
    // Only one packet listener is managed through the channel. The old one is removed first, so
    // passing the same listener again leaves it subscribed once.
    if (this.rtpPacketListener != null) {
      rtpPacketBroker.unsubscribe(this.rtpPacketListener);
    }
    if (rtpPacketListener != null) {
      rtpPacketBroker.subscribe(rtpPacketListener);
    }
    this.rtpPacketListener = rtpPacketListener;
  }

  /**
   * Specify a listener to receive RFC2833 event
   * notifications. Specify null to de-register the currently registered
   * listener.
   * 
   * @param rtpEventListener RTP event listener
   */
  public void setRtpEventListener(RtpEventListener rtpEventListener) {
    // Same replace-then-subscribe rule as for the packet listener.
    if (this.rtpEventListener != null) {
      rtpPacketBroker.unsubscribe(this.rtpEventListener);
    }
    if (rtpEventListener != null) {
      rtpPacketBroker.subscribe(rtpEventListener);
    }
    this.rtpEventListener = rtpEventListener;
  }

  /**
   * Indicate the payload type to watch for in order to notify RTP event
   * listeners. Specify -1 to disable RTP event processing.
   * 
   * @param rtpNamedEventPt RTP named event payload type
   */
  public void setRtpNamedEventPt(int rtpNamedEventPt) {
    rtpPacketBroker.setRtpNamedEventPt(rtpNamedEventPt);
  }

  /**
   * Get the current number of packets we read from the {@link RtpPacketPipe},
   * before re-ordering them.
   * 
   * @return Read packet count
   */
  public long getReadPacketCnt() {
    return readPacketCnt;
  }

  /**
   * Get the current number of re-ordered packets handed out to all
   * registered listeners.
   * 
   * @return Published packet count
   */
  public long getPublishedPacketCnt() {
    return publishedPacketCnt;
  }

  /**
   * Get the current number of re-ordered packets we were unable to get
   * back into proper order.
   * 
   * @return Packet overflow count
   */
  public long getOverflowPacketCnt() {
    return overflowPacketCnt;
  }

  /**
   * Get the number of RTP packets that we saw but did not forward due to
   * an earlier time-stamp. This typically means duplicate packets, but it
   * is possible that strange network things happened.
   * 
   * @return Early RTP packet count
   */
  public long getEarlyPacketCnt() {
    return earlyPacketCnt;
  }

  /**
   * Get the number of RTP packets that we presumed to have arrived late
   * due to a jump in the overall serial numbers based on the jitter buffer
   * overflow size, but that never appeared later.
   * 
   * @return Missing RTP packet count
   */
  public long getMissingPacketCnt() {
    return missingPacketCnt;
  }

  /**
   * Open the RTP channel.
   * 
   * @throws IOException Cannot open channel
   */
  public void open() throws IOException {
    // Resetting before opening discards packets buffered from an earlier session. If the pipe
    // fails to open, the counters keep their old values.
    rtpPacketBroker.reset();
    rtpPacketPipe.open();
    readPacketCnt = 0;
    publishedPacketCnt = 0;
    overflowPacketCnt = 0;
    earlyPacketCnt = 0;
    missingPacketCnt = 0;
  }

  /**
   * Close the RTP channel.
   * 
   * @throws IOException Cannot close channel
   */
  public void close() throws IOException {
    // Packets still in the jitter buffer are not published. They are discarded by the next open().
    rtpPacketPipe.close();
  }

  /**
   * Check if the RTP channel is open.
   * 
   * @return True if channel open, false if not
   */
  public boolean isOpen() {
    return rtpPacketPipe.isOpen();
  }

  /**
   * Empty the RTP channel of all immediately available RTP packets and
   * publish said packets to the registered listeners. With UDP-based RTP
   * and under normal operation, the publishing of actual packets should
   * immediately follow that of the reading of packets. This method should
   * be called periodically to flush newly read packets up to the RTP
   * packet broker for re-ordering.
   * <p>
   * However, the {@link RtpPacketBroker} holds on to packets for a period
   * of time depending on its configuration for the out-of-order jitter
   * buffer size. If you need to flush all packets out before for any
   * reason, call the {@link #flush()} method instead, which will empty not
   * only the RTP packet pipe, but also the jitter buffer.
   * 
   * @return Number of packets published to registered listeners.
   * @throws IOException Cannot read channel
   */
  public int read() throws IOException {
    int r = rtpPacketPipe.read();
    // This counts raw datagrams turned into packets. The return value below counts packets taken
    // from the jitter buffer instead.
    readPacketCnt += r;
    try {
      r = rtpPacketBroker.publish();
      publishedPacketCnt += r;
      // These three are copied as absolute values from the broker, while the read and published
      // counts accumulate here.
      overflowPacketCnt = rtpPacketBroker.getOverflowPacketCnt();
      earlyPacketCnt = rtpPacketBroker.getEarlyPacketCnt();
      missingPacketCnt = rtpPacketBroker.getMissingPacketCnt();
      return r;
    } catch (RtpException e) {
      throw new IOException("Cannot publish RTP packets", e);
    }
  }

  /**
   * Force all remaining RTP packets out of the RTP pipe and jitter buffer
   * into the registered listeners. The jitter buffer is re-set after this
   * method completes, which effectively restarts the incoming nominal
   * time-stamp.
   * 
   * @throws IOException Cannot read channel
   */
  public void flush() throws IOException {
    // Draining the pipe first makes just-arrived datagrams part of the flush.
    int r = rtpPacketPipe.read();
    readPacketCnt += r;
    try {
      r = rtpPacketBroker.publish(true);
      publishedPacketCnt += r;
      overflowPacketCnt = rtpPacketBroker.getOverflowPacketCnt();
      earlyPacketCnt = rtpPacketBroker.getEarlyPacketCnt();
      missingPacketCnt = rtpPacketBroker.getMissingPacketCnt();
    } catch (RtpException e) {
      throw new IOException("Cannot publish RTP packets", e);
    }
    // The reset is reached only if publishing succeeded. After a failure the remaining packets
    // stay buffered.
    rtpPacketBroker.reset();
  }

}
