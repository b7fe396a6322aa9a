package com.dorlatro.protocol.rtp.nio;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.RtpPacketHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Provides a mechanism to deliver RTP packets via a binary socket stream.
 */
public class RtpPacketSocketPipe
   implements
      RtpPacketPipe
{
   /**
    * The length of the binary data needed to represent the length of the packet
    * length.  We expect packets to be less than 64K.
    */
   private static final int HEADER_BYTE_CNT = Short.SIZE / Byte.SIZE; 

   /**
    * The bind address for RTP packets.
    */
   private InetSocketAddress localSocketAddress;
   
   /**
    * The destination address for RTP packets.
    */
   private InetSocketAddress remoteSocketAddress;

   /**
    * The channel used for this Rtp packet pipe.
    */
   private SocketChannel rtpChannel;

   /**
    * The RTP receive buffer.
    */
   private ByteBuffer rtpRcvBuffer;

   /**
    * The RTP packet listener or null for no callbacks.
    */
   private RtpPacketListener rtpPacketListener;

   /**
    * Opens the RTP data channel.
    * 
    * @exception IOException Error creating Rtp packet socket.
    */
   private void openRtp()
      throws
         IOException
   {
      try
      {
         rtpChannel = SocketChannel.open();
         // SO_REUSEADDR has to be set before bind to take effect.
         rtpChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
         rtpChannel.bind(localSocketAddress);
         // Connect runs while the channel is still blocking, so open() returns only once
         // connected; reads and writes are non-blocking after this.
         rtpChannel.connect(remoteSocketAddress);
         rtpChannel.configureBlocking(false);
      }
      catch (IOException x)
      {
         closeRtp();
         throw x;
      }
   }

   /**
    * Closes the current RTP data channel.
    * @exception IOException An I/O error occurred
    */
   private void closeRtp()
      throws
         IOException
   {
      if (rtpChannel == null)
      {
         return;
      }
      try {
         rtpChannel.close();
      } finally {
         rtpChannel = null;
      }
   }

   /**
    * See RtpPacketServerSocketPipe.accept()
    * @param rtpChannel
    */
   protected RtpPacketSocketPipe(
         SocketChannel rtpChannel)
   {
      this.rtpChannel = rtpChannel;

      // Failures here are ignored. An address that cannot be read stays null, as the getters
      // allow.
      try
      {
         this.rtpChannel.configureBlocking(false);
      }
      catch (IOException x)
      {
      }

      try
      {
         localSocketAddress = (InetSocketAddress) this.rtpChannel.getLocalAddress();
      }
      catch (IOException x)
      {
      }
      
      try
      {
         remoteSocketAddress = (InetSocketAddress) this.rtpChannel.getRemoteAddress();
      }
      catch (IOException x)
      {
      }
      
      // A frame (2-byte length plus packet) must fit in these 2048 bytes, so packets can be at
      // most 2046 bytes.
      rtpRcvBuffer = ByteBuffer.allocate(2048);
      rtpPacketListener = null;
   }

   /**
    * Create the RTP packet pipe.
    * @param localSocketAddress
    * @param remoteSocketAddress
    */
   public RtpPacketSocketPipe(
         InetSocketAddress localSocketAddress,
         InetSocketAddress remoteSocketAddress)
   {
      if (localSocketAddress == null)
         throw new IllegalArgumentException("Unspecified local address");
      if (remoteSocketAddress == null)
         throw new IllegalArgumentException("Unspecified remote address");
      
      this.localSocketAddress = localSocketAddress;
      this.remoteSocketAddress = remoteSocketAddress;
      rtpChannel = null;
      
      rtpRcvBuffer = ByteBuffer.allocate(2048);
      rtpPacketListener = null;
   }

   /**
    * Reads all the available RTP packets from the data channel and posts callback
    * events.
    * @return The number of packet that have been handled.
    * @throws IOException
    */
   private int readRtp()
      throws
         IOException
   {
      int packetCnt = 0;
      // One timestamp is taken per read() call and shared by every packet it delivers.
      long timeStamp = System.currentTimeMillis();
      
      for (;;)
      {
         // Between calls the buffer stays in write mode, and its position is the number of bytes
         // not yet framed. readCnt is -1 at end of stream, which is treated like 0.
         int readCnt = rtpChannel.read(rtpRcvBuffer);
         // Without a listener, the bytes read are discarded and the method returns 0 once no more
         // data is available.
         if (rtpPacketListener == null)
         {
            //
            // Clear the receive buffer if we are polling
            //
            rtpRcvBuffer.clear();
            if (readCnt <= 0)
            {
               return packetCnt;
            }
         }
         else
         {
            // The limit is the capacity here, so capacity minus remaining equals the position,
            // i.e. the bytes buffered.
            int occupancy = rtpRcvBuffer.capacity() - rtpRcvBuffer.remaining();
            if (readCnt <= 0
                &&
                occupancy <= HEADER_BYTE_CNT)
            {
               return packetCnt;
            }
            
            while (occupancy > HEADER_BYTE_CNT)
            {
               // Peeking through a duplicate reads the length without moving the buffer's own
               // position.
               ByteBuffer lenBuffer = rtpRcvBuffer.duplicate();
               lenBuffer.flip();
               // The prefix is an unsigned big-endian length: bytes 0x80 0x00 give 32768, not
               // -32768.
               int rtpPaylodLen = lenBuffer.getShort() & 0xFFFF;
               if (rtpPaylodLen > rtpRcvBuffer.capacity() - HEADER_BYTE_CNT)
               {
                  throw new IOException("RTP packet length exceeds receive buffer");
               }
               // The frame is incomplete. If this read brought nothing, wait for the next read()
               // call; otherwise read more first.
               if (rtpPaylodLen > occupancy - HEADER_BYTE_CNT)
               {
                  if (readCnt <= 0)
                  {
                     return packetCnt;
                  }
                  break;
               }
               
               byte[] rtpPayload = new byte[rtpPaylodLen];
               
               // Flip to read mode, skip the prefix and copy the payload. compact() then moves
               // leftover bytes to the front and returns to write mode.
               rtpRcvBuffer.flip();
               rtpRcvBuffer.getShort();
               rtpRcvBuffer.get(rtpPayload);
               rtpRcvBuffer.compact();
               
               occupancy = rtpRcvBuffer.capacity() - rtpRcvBuffer.remaining();
               
               //
               // Package as a RTP packet and send up (and out).
               //
               RtpPacket rtpPacket = null;
               
               try
               {
                  rtpPacket = new RtpPacket(rtpPayload);

                  RtpPacketHeader packetHeader = new RtpPacketHeader();
                  packetHeader.setFromSocketAddress((InetSocketAddress) rtpChannel.getRemoteAddress());
                  packetHeader.setToSocketAddress((InetSocketAddress) rtpChannel.getLocalAddress());
                  packetHeader.setTimeStamp(timeStamp);
                  rtpPacket.setPacketHeader(packetHeader);

                  packetCnt++;
               }
               catch (RtpException x)
               {
                  throw new IOException("Cannot create RTP packets", x);
               }
               
               try
               {
                  // A listener failure ends this call. Frames still buffered are handled on the
                  // next read().
                  rtpPacketListener.handleRtpPacket(rtpPacket);
               }
               catch (Throwable t)
               {
                  throw new IOException("Unexpected", t);
               }
            }
         }
      }
   }

   /**
    * Sets the RTP packet listener for the packet transport.
    * @param rtpListener The listener or null for polling use.
    */
   public void setRtpPacketListener(
         RtpPacketListener rtpListener)
   {
      rtpPacketListener = rtpListener;
   }

   /**
    * Returns the local binding address for the pipe.
    * @return The address or null if not known.
    */
   public InetSocketAddress getLocalSocketAddress()
   {
      return localSocketAddress;
   }

   /**
    * Returns the remote binding address for the pipe (or wildcard address).
    * @return The address or null if not known.
    */
   public InetSocketAddress getRemoteSocketAddress()
   {
      return remoteSocketAddress;
   }

   /**
    * Opens the RTP data channel.
    * 
    * @exception IOException Error creating Rtp packet socket.
    */
   public void open()
      throws
         IOException
   {
      if (isOpen())
         return;
      
      openRtp();
   }
   
   /**
    * Closes the current RTP data channel.
    * @exception IOException An I/O error occurred
    */
   public void close()
      throws
         IOException
   {
      if (rtpChannel == null)
      {
         return;
      }

      closeRtp();
   }
   
   /**
    * Indicates if the RTP packet pipe is opened.
    * @return
    */
   public boolean isOpen()
   {
      return rtpChannel != null && rtpChannel.isOpen();
   }
   
   /**
    * Used to poll for received RTP packets.
    * @return The number of packet that have been handled.
    * @throws IOException
    */
   public int read()
      throws
         IOException
   {
      if (isOpen()
          &&
          rtpChannel.isConnected())
      {
         return readRtp();
      }
      
      return 0;
   }
   
   /**
    * Sends a RTP packet to a remote network endpoint.
    * @param rtpPacket The packet to send.
    * @param toAddress The target endpoint address.
    * @return The number of packet that have been dispatched.
    */
   public int send(
         RtpPacket rtpPacket,
         InetSocketAddress toAddress)
      throws
         IOException
   {
      // toAddress must not be null. A packet for any address other than the connected peer is not
      // sent, and 0 is returned.
      if (toAddress.equals(remoteSocketAddress))
      {
         return send(rtpPacket);
      }

      return 0;
   }
   
   /**
    * Sends a RTP packet to a remote network endpoint.
    * @param rtpPacket The packet to send.
    * @return The number of packet that have been dispatched.
    */
   public int send(
         RtpPacket rtpPacket)
      throws
         IOException
   {
      if (rtpPacket == null)
      {
         throw new IllegalArgumentException("Unspecified RTP packet");
      }

      if (isOpen()
          &&
          rtpChannel.isConnected())
      {
         byte[] packetBytes = rtpPacket.asBytes();
         ByteBuffer bb = ByteBuffer.allocate(packetBytes.length + HEADER_BYTE_CNT);
         // The length is written as 2 bytes, and readRtp() on the receiving side rejects lengths
         // above 2046.
         bb.putShort((short)packetBytes.length);
         bb.put(packetBytes);
         bb.flip();

         int c = 0;
         // A non-blocking write may send only part of the bytes or none, so this loop spins until
         // every byte is out.
         while (bb.hasRemaining())
         {
            c += rtpChannel.write(bb);
         }

         // The loop ends only after all bytes, prefix included, are written, so c is the length +
         // 2 and 1 is returned.
         return c < packetBytes.length ? 0 : 1; 
      }
      
      return 0;
   }
}
