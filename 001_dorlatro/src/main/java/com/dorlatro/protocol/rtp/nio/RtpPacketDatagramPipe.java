package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.RtpPacketHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;

/**
 * This class provides an RTP packet pipe on top of a UDP datagram socket.
 * Once opened (using the {@link #open()} method), the pipe will listen on
 * the specified socket and notify registered listeners of incoming RTP
 * packets.
 * <p>
 * RTP datagram pipes can also be closed using standard {@link #close()}
 * and method.
 * <p>
 * If a remote socket address is specified, this is taken as a hint for and
 * optimized behavior of the {@link #send(RtpPacket)} method but the read
 * method acts in a global manner (all incoming datagram sockets will be
 * turned into RTP packets).
 */
public class RtpPacketDatagramPipe implements RtpPacketPipe {

  private InetSocketAddress localSocketAddress;
  private InetSocketAddress remoteSocketAddress;
  private InetSocketAddress muticastSocketAddress;
  private NetworkInterface multicastInterface;
  private DatagramChannel rtpChannel;
  private ByteBuffer rtpRcvBuffer;
  private RtpPacketListener rtpPacketListener;

  /**
   * Create and open (datagram) socket for "flat" RTP processing.
   * 
   * @throws IOException Unable to open socket
   */
  private void openRtp() throws IOException {
    // Once connected, a DatagramChannel only receives from the remote address.
    if (!isMulticast()) {
      try {
        rtpChannel = DatagramChannel.open();
        // Must be set before bind to take effect.
        rtpChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        rtpChannel.bind(localSocketAddress);
        if (remoteSocketAddress != null) {
          rtpChannel.connect(remoteSocketAddress);
        }
        // Non-blocking mode makes receive() return null when nothing is queued, which ends
        // readRtp's loop.
        rtpChannel.configureBlocking(false);
      } catch (IOException e) {
        // Closing the half-open channel keeps isOpen() false, so a later open() starts over.
        closeRtp();
        throw e;
      }
    }

    else {
      try {
        // INET restricts the socket to IPv4, so the group address must be IPv4.
        rtpChannel = DatagramChannel.open(StandardProtocolFamily.INET);
        rtpChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        rtpChannel.configureBlocking(false);
        // The local address here is the wildcard address on the group's port.
        rtpChannel.bind(localSocketAddress);
        // This selects the interface for outgoing multicast.
        rtpChannel.setOption(StandardSocketOptions.IP_MULTICAST_IF, multicastInterface);
        MembershipKey mk = rtpChannel.join(muticastSocketAddress.getAddress(), multicastInterface);
        if (!mk.isValid()) {
          // closeRtp() runs again in the catch below. That is harmless because it returns early
          // once the channel is null.
          closeRtp();
          throw new IOException("Cannot join multicast group "
              + muticastSocketAddress.getAddress().getHostAddress()
              + " over " + multicastInterface.getName());
        }
      } catch (IOException e) {
        closeRtp();
        throw e;
      }
    }
  }

  /**
   * Close (datagram) socket of "flat" RTP processing.
   * 
   * @throws IOException Unable to close socket
   */
  private void closeRtp() throws IOException {
    if (rtpChannel == null) {
      return;
    }
    try {
      rtpChannel.close();
    } finally {
      // Cleared even if close() throws, so isOpen() reports closed either way.
      rtpChannel = null;
    }
  }

  /**
   * Read (datagram) socket of "flat" RTP processing until there is no more
   * datagram available.
   * 
   * @return Number of RTP packets read from socket
   * @throws IOException Unable to read channel
   */
  private int readRtp() throws IOException {
    int packetCnt = 0;
    // All datagrams drained in one call share this wall-clock millisecond stamp. It is not the RTP
    // timestamp.
    long timeStamp = System.currentTimeMillis();

    while (true) {
      InetSocketAddress isa = (InetSocketAddress)rtpChannel.receive(rtpRcvBuffer);
      if (isa == null) {
        break;
      }
      // Without a listener, datagrams are still drained but not counted.
      if (rtpPacketListener == null) {
        // Discard the datagram so it does not pile up in the buffer
        rtpRcvBuffer.clear();
        continue;
      }
      // After receive() the position equals the datagram length. For example, 172 bytes into the
      // empty 2048-byte buffer leaves 1876 remaining, giving 172. Bytes beyond 2048 are discarded
      // by receive().
      int occupancy = rtpRcvBuffer.capacity() - rtpRcvBuffer.remaining();
      if (occupancy < 0) {
        continue;
      }
      byte[] rtpPayload = new byte[occupancy];
      rtpRcvBuffer.flip();
      rtpRcvBuffer.get(rtpPayload);
      // After a full get, compact() leaves the buffer empty at position 0, ready for the next
      // receive.
      rtpRcvBuffer.compact();

      RtpPacket rtpPacket = null;
      try {
        rtpPacket = new RtpPacket(rtpPayload);
        RtpPacketHeader packetHeader = new RtpPacketHeader();
        packetHeader.setFromSocketAddress(isa);
        // Multicast packets are addressed to the group; unicast ones to the local bind address.
        packetHeader.setToSocketAddress(isMulticast()
            ? muticastSocketAddress : localSocketAddress);
        packetHeader.setTimeStamp(timeStamp);
        rtpPacket.setPacketHeader(packetHeader);
        ++packetCnt;
      } catch (RtpException e) {
        // A malformed datagram ends this read. Datagrams not yet received stay queued for the next
        // read().
        throw new IOException("Cannot create RTP packets", e);
      }

      // Pass the packet along. From the application's perspective, an RTP
      // packet with a payload type of RFC2833 is basically invisible as
      // the stacks intercept it internally to fire an RTP telephone event.

      try {
        // The packet is already counted when the listener runs, but a listener failure loses the
        // count for this whole call.
        rtpPacketListener.handleRtpPacket(rtpPacket);
      } catch (Throwable t) {
        throw new IOException("Unexpected", t);
      }
    }

    return packetCnt;
  }

  /**
   * Create an RTP datagram pipe specifying a local socket address.
   * 
   * @param localSocketAddress Local socket address
   */
  public RtpPacketDatagramPipe(InetSocketAddress localSocketAddress) {
    this(localSocketAddress, (InetSocketAddress)null);
  }

  /**
   * Create an RTP datagram pipe specifying the local and remote socket
   * addresses. Note that the read functionality of this pipe remains
   * global in nature, meaning that packets sent to the local socket
   * address from any source will be handled as an RTP packet.
   * 
   * @param localSocketAddress Local socket address
   * @param remoteSocketAddress Remote socket address
   */
  public RtpPacketDatagramPipe(InetSocketAddress localSocketAddress,
      InetSocketAddress remoteSocketAddress) {
    if (localSocketAddress == null) {
      throw new IllegalArgumentException("Unspecified local socket address");
    }
    this.localSocketAddress = localSocketAddress;
    this.remoteSocketAddress = remoteSocketAddress;
    muticastSocketAddress = null;
    multicastInterface = null;
    rtpChannel = null;
    // This caps accepted datagram size at 2048 bytes.
    rtpRcvBuffer = ByteBuffer.allocate(2048);
    rtpPacketListener = null;
  }

  /**
   * Create an RTP datagram pipe specifying a multicast socket address and
   * associated network interface on which the multicast is to be received.
   * 
   * @param muticastSocketAddress Multicast socket address
   * @param multicastInterface Multicast (local) network interface
   */
  public RtpPacketDatagramPipe(InetSocketAddress muticastSocketAddress,
      NetworkInterface multicastInterface) {
    if (muticastSocketAddress == null) {
      throw new IllegalArgumentException("Unspecified multicast socket address");
    }
    if (multicastInterface == null) {
      throw new IllegalArgumentException("Unspecified multicast network interface");
    }
    // Binding to the wildcard address on the group's port lets group traffic reach the socket.
    localSocketAddress = new InetSocketAddress(muticastSocketAddress.getPort());
    remoteSocketAddress = null;
    this.muticastSocketAddress = muticastSocketAddress;
    this.multicastInterface = multicastInterface;
    rtpChannel = null;
    rtpRcvBuffer = ByteBuffer.allocate(2048);
    rtpPacketListener = null;
  }

  @Override
  public void setRtpPacketListener(RtpPacketListener rtpPacketListener) {
    this.rtpPacketListener = rtpPacketListener;
  }

  @Override
  public InetSocketAddress getLocalSocketAddress() {
    return localSocketAddress;
  }

  @Override
  public InetSocketAddress getRemoteSocketAddress() {
    return remoteSocketAddress;
  }

  public boolean isMulticast() {
    return (muticastSocketAddress != null);
  }

  /**
   * Return the multicast socket address, if set. If not, this method
   * returns null.
   * 
   * @return Multicast socket address
   */
  public InetSocketAddress getMulticastSocketAddress() {
    return muticastSocketAddress;
  }

  /**
   * Return the multicast local network interface, if set. The pipe binds
   * a socket to listen to the multicast destination address.
   * 
   * @return Multicast network interface
   */
  public NetworkInterface getMulticastInterface() {
    return multicastInterface;
  }

  @Override
  public void open() throws IOException {
    // Opening twice keeps the existing channel.
    if (isOpen()) {
      return;
    }

    openRtp();
  }

  @Override
  public void close() throws IOException {
    if (!isOpen()) {
      return;
    }

    closeRtp();
  }

  @Override
  public boolean isOpen() {
    return (rtpChannel != null);
  }

  @Override
  public int read() throws IOException {
    // Reading a closed pipe yields 0 rather than an error.
    if (!isOpen()) {
      return 0;
    }

    return readRtp();
  }

  @Override
  public int send(RtpPacket rtpPacket, InetSocketAddress toAddress) throws IOException {
    if (rtpPacket == null) {
      throw new IllegalArgumentException("Unspecified RTP packet");
    }
    if (toAddress == null) {
      throw new IllegalArgumentException("Unspecified socket address");
    }
    if (!isOpen()) {
      return 0;
    }

    // A connected channel is used only for its remote address. Any other destination returns 0
    // without sending.
    if (rtpChannel.isConnected()) {
      return (toAddress.equals(remoteSocketAddress) ? send(rtpPacket) : 0);
    }
    byte[] packetBytes = rtpPacket.asBytes();
    ByteBuffer bb = ByteBuffer.wrap(packetBytes);
    int c = rtpChannel.send(bb, toAddress);
    // Returns 1 only if the whole packet went out. A non-blocking send can return 0 bytes when
    // there is no room.
    return (c < packetBytes.length ? 0 : 1);
  }

  @Override
  public int send(RtpPacket rtpPacket) throws IOException {
    if (rtpPacket == null) {
      throw new IllegalArgumentException("Unspecified RTP packet");
    }
    // Without an address, sending needs a connected channel, which exists only when a unicast
    // remote address was given.
    if (!isOpen() || !rtpChannel.isConnected()) {
      return 0;
    }

    byte[] packetBytes = rtpPacket.asBytes();
    ByteBuffer bb = ByteBuffer.wrap(packetBytes);
    int c = rtpChannel.write(bb);
    return (c < packetBytes.length ? 0 : 1);
  }

}
