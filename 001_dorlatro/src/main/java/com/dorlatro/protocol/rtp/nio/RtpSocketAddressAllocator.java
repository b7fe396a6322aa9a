package com.dorlatro.protocol.rtp.nio;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.BitSet;

/**
 * Hands out RTP socket addresses on one local address from a range of
 * ports. RTP takes the even ports (base, base + 2, ...), leaving each odd
 * port above for RTCP.
 */
public class RtpSocketAddressAllocator {

  private InetAddress rtpInetAddress;
  private int rtpBasePort;
  private int rtpSocketCnt;
  private BitSet inUse;
  private int nextIndex;

  /**
   * Create an allocator.
   * 
   * @param rtpInetAddress Local address of the RTP sockets
   * @param rtpBasePort First (even) RTP port
   * @param rtpSocketCnt Number of RTP socket addresses to hand out
   */
  public RtpSocketAddressAllocator(InetAddress rtpInetAddress, int rtpBasePort, int rtpSocketCnt) {
    if (rtpInetAddress == null) {
      throw new IllegalArgumentException("Specify an RTP address");
    }
    if ((rtpBasePort <= 0) || ((rtpBasePort & 1) != 0)) {
      throw new IllegalArgumentException("RTP base port must be even and > 0: " + rtpBasePort);
    }
    if ((rtpSocketCnt <= 0) || (rtpBasePort + rtpSocketCnt * 2 > 0x10000)) {
      throw new IllegalArgumentException("RTP port range out of bounds: " + rtpBasePort + " + " + rtpSocketCnt + " sockets");
    }
    this.rtpInetAddress = rtpInetAddress;
    this.rtpBasePort = rtpBasePort;
    this.rtpSocketCnt = rtpSocketCnt;
    inUse = new BitSet(rtpSocketCnt);
    nextIndex = 0;
  }

  public InetAddress getRtpInetAddress() {
    return rtpInetAddress;
  }

  public int getRtpBasePort() {
    return rtpBasePort;
  }

  /**
   * Acquire a free RTP socket address. Freed ports are handed out again
   * only after the others, so a late packet of an ended stream is less
   * likely to reach a new one.
   * 
   * @return Socket address or null if all are in use
   */
  public synchronized InetSocketAddress acquireRtpSocketAddress() {
    int i = inUse.nextClearBit(nextIndex);
    if (i >= rtpSocketCnt) {
      i = inUse.nextClearBit(0);
      if (i >= rtpSocketCnt) {
        return null;
      }
    }
    inUse.set(i);
    nextIndex = (i + 1) % rtpSocketCnt;
    return new InetSocketAddress(rtpInetAddress, rtpBasePort + i * 2);
  }

  /**
   * Release an RTP socket address acquired before. Addresses that this
   * allocator did not hand out are ignored.
   * 
   * @param rtpSocketAddress Socket address
   */
  public synchronized void releaseRtpSocketAddress(InetSocketAddress rtpSocketAddress) {
    if ((rtpSocketAddress == null) || !rtpInetAddress.equals(rtpSocketAddress.getAddress())) {
      return;
    }
    int offset = rtpSocketAddress.getPort() - rtpBasePort;
    if ((offset < 0) || ((offset & 1) != 0) || (offset / 2 >= rtpSocketCnt)) {
      return;
    }
    inUse.clear(offset / 2);
  }

}
