package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpPacket;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Provides a mechanism to stream RTP packets via some medium.
 */
public interface RtpPacketPipe
{
   /**
    * Sets the mechanism to asynchronously deliver RTP packets.
    * @param rtpListener The listener or null for polling use.
    */
   public void setRtpPacketListener(
         RtpPacketListener rtpListener);

   /**
    * Returns the local binding address for the pipe.
    * @return The address or null if not known.
    */
   public InetSocketAddress getLocalSocketAddress();

   /**
    * Returns the remote binding address for the pipe (or wildcard address).
    * @return The address or null if not known.
    */
   public InetSocketAddress getRemoteSocketAddress();

    /**
    * Opens the packet pipe.
    */
   public void open()
      throws
         IOException;
   
   /**
    * Closes the packet pipe.
    */
   public void close()
      throws
         IOException;
   
   /**
    * Returns open status of the packet pipe.
    * @return
    */
   public boolean isOpen();
   
   /**
    * Used by polling methods to read packet data.  Callbacks may be made if a
    * RTP packet listener is installed.
    * @return The number of packet that have been handled.
    */
   public int read()
      throws
         IOException;

   /**
    * Sends a packet down thr packet pipe.
    * @param packet The packet to send.
    * @param toSocketAddress We are sending to.
    * @return The number of packet that have been dispatched.
    */
   public int send(
         RtpPacket packet,
         InetSocketAddress toSocketAddress)
      throws
         IOException;
   
   /**
    * Sends a packet down thr packet pipe.
    * @param packet The packet to send.
    * @return The number of packet that have been dispatched.
    */
   public int send(
         RtpPacket packet)
      throws
         IOException;
}
