package com.dorlatro.protocol.rtp.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Provides a mechanism to hand packet pipes off to individual sockets.
 */
public class RtpPacketServerSocketPipe
{
   /**
    * The bind address for RTP packets.
    */
   private InetSocketAddress localSocketAddress;
   
   /**
    * The server socket channel used for this Rtp packet pipe.
    */
   private ServerSocketChannel rtpChannel;

   /**
    * Opens the RTP server channel.
    * 
    * @exception IOException Error creating Rtp packet socket.
    */
   private void openRtp()
      throws
         IOException
   {
      try
      {
         rtpChannel = ServerSocketChannel.open();
         // SO_REUSEADDR only takes effect if set before bind. It allows the port to be bound again
         // while an earlier connection on it is still closing.
         rtpChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
         rtpChannel.bind(localSocketAddress);
      }
      catch (IOException x)
      {
         // Closing leaves the field null, so isOpen() stays false after a failed open.
         closeRtp();
         throw x;
      }
   }

   /**
    * Closes the current Rtp packet socket.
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
         // The field is cleared even if close() throws, so a later open() creates a new channel.
         rtpChannel = null;
      }
   }

   /**
    * Create the RTP packet pipe.
    * @param localSocketAddress
    */
   public RtpPacketServerSocketPipe(
         InetSocketAddress localSocketAddress)
   {
      if (localSocketAddress == null)
         throw new IllegalArgumentException("Unspecified local address");
      
      this.localSocketAddress = localSocketAddress;
      rtpChannel = null;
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
    * Opens the RTP server channel.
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
    * Closes the current Rtp packet socket.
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
    * Indicates if the RTP packet pipe is opened for incoming connections.
    * @return
    */
   public boolean isOpen()
   {
      return rtpChannel != null && rtpChannel.isOpen();
   }

   /**
    * Accepts an incoming remote connection.
    * @return
    * @throws IOException
    */
   public RtpPacketPipe accept()
      throws
         IOException
   {
      if (!isOpen())
         return null;
      
      try
      {
         // The channel stays in blocking mode, so accept() waits for a connection. The returned
         // pipe switches its socket to non-blocking.
         SocketChannel sc = rtpChannel.accept();
         
         return new RtpPacketSocketPipe(sc);
      }
      catch (IOException x)
      {
         try
         {
            // An accept error closes the listening channel. Any close error is dropped so the
            // caller sees the original error.
            closeRtp();
         }
         catch (IOException y)
         {
         }
         
         throw x;
      }
   }
}
