package com.dorlatro.stream.spp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A blocking UDP channel that receives datagrams of SPP packets and decodes them
 * (the decoder of the wire format described in SppPacketEncoder).
 * Interrupting a thread blocked in {@link #receive()} closes the channel
 * (ClosedByInterruptException).
 */
class SppDatagramChannel {

   private static Logger logger = LoggerFactory.getLogger(SppDatagramChannel.class);

   private DatagramChannel dc;

   private ByteBuffer rxBuffer;

   public SppDatagramChannel() throws IOException {
      dc = DatagramChannel.open();
      rxBuffer = ByteBuffer.allocate(SppPacketEncoder.MAX_PACKET_LENGTH);
   }

   public void bind(InetSocketAddress localAddress) throws IOException {
      try {
         dc.bind(localAddress);
      } catch (IOException e) {
         dc.close();
         throw e;
      }
   }

   public boolean isOpen() {
      return dc.isOpen();
   }

   public SocketAddress getLocalAddress() {
      try {
         return dc.getLocalAddress();
      } catch (IOException e) {
         return null;
      }
   }

   public void close() throws IOException {
      dc.close();
   }

   /**
    * Wait for the next datagram and decode its packets.
    *
    * @return the packets, or {@code null} if the datagram held no valid packet
    * @throws IOException if the channel is closed or fails
    */
   public List<SppPacket> receive() throws IOException {
      rxBuffer.clear();
      SocketAddress sender = dc.receive(rxBuffer);
      rxBuffer.flip();

      List<SppPacket> spList = decode(rxBuffer);
      if (spList.isEmpty()) {
         logger.warn("No valid SPP packet in datagram from " + sender);
         return null;
      }
      return spList;
   }

   /**
    * Decode the packets in the buffer, up to its limit or to the first invalid packet.
    *
    * @param bb the buffer, read from its position
    * @return the decoded packets, possibly none
    */
   static List<SppPacket> decode(ByteBuffer bb) {
      List<SppPacket> spList = new ArrayList<SppPacket>();

      while (bb.remaining() >= SppPacketEncoder.HEADER_LENGTH) {
         int start = bb.position();
         int version = bb.get() & 0xFF;
         int type = bb.get() & 0xFF;
         int length = bb.getShort() & 0xFFFF;
         if (version != SppPacketEncoder.VERSION || length > bb.remaining() + 4) {
            logger.warn("Invalid SPP packet: version " + version + ", length " + length);
            break;
         }

         SppPacket sp;
         if (type == SppPacketEncoder.TYPE_CONTROL && length >= SppPacketEncoder.CONTROL_LENGTH) {
            sp = new SppControlPacket();
         } else if (type == SppPacketEncoder.TYPE_MEDIA && length >= SppPacketEncoder.MEDIA_LENGTH) {
            sp = new SppMediaPacket();
         } else {
            logger.warn("Invalid SPP packet: type " + type + ", length " + length);
            break;
         }
         sp.setSeqNo(bb.getInt());
         sp.setRecorderId(bb.getInt());
         sp.setChannelNumber(bb.getInt());
         sp.setStreamId(bb.getInt());

         if (sp instanceof SppControlPacket) {
            SppControlPacket scp = (SppControlPacket) sp;
            int action = bb.get() & 0xFF;
            int codecLength = bb.get() & 0xFF;
            if (SppPacketEncoder.CONTROL_LENGTH + codecLength != length) {
               logger.warn("Invalid SPP control packet: codec name length " + codecLength + ", length " + length);
               break;
            }
            try {
               scp.setStreamAction(SppStreamActionType.valueOf(action));
            } catch (IllegalArgumentException e) {
               logger.warn("Invalid SPP control packet", e);
               break;
            }
            if (codecLength > 0) {
               byte[] codec = new byte[codecLength];
               bb.get(codec);
               scp.setCodecName(new String(codec, StandardCharsets.UTF_8));
            }
         } else {
            SppMediaPacket smp = (SppMediaPacket) sp;
            smp.setTimeStamp(bb.getLong());
            byte[] samples = new byte[length - SppPacketEncoder.MEDIA_LENGTH];
            bb.get(samples);
            smp.setMediaSamples(samples);
         }

         bb.position(start + length);
         spList.add(sp);
      }
      return spList;
   }
}
