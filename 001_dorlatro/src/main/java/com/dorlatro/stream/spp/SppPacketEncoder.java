package com.dorlatro.stream.spp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes SPP (stream packet protocol) packets. The SPP wire format is not given by
 * any outside source: it is designed here together with its decoder in SppDatagramChannel
 * (which SppPacketReceiver reads through). The encoder is used by the talnetix RTSP
 * monitor session (007 com.talnetix.dom.monitor.rtsp.RtspMonitorSession), which sends the
 * packets interleaved on RTSP; SppPacketReceiver takes them from UDP datagrams.
 * <p>
 * All fields are big-endian. One datagram (or interleaved frame) holds one or more packets
 * back to back.
 * <pre>
 * offset size field
 *  0      1   version, {@link #VERSION}
 *  1      1   packet type: {@link #TYPE_CONTROL} or {@link #TYPE_MEDIA}
 *  2      2   packet length in bytes, this header included
 *  4      4   sequence number
 *  8      4   recorder ID
 * 12      4   channel number
 * 16      4   stream ID
 * control packet:
 * 20      1   stream action code (SppStreamActionType)
 * 21      1   codec name length n, 0 when there is no codec name
 * 22      n   codec name, UTF-8
 * media packet:
 * 20      8   time stamp
 * 28      -   media samples, up to the packet length (none for a packet without media)
 * </pre>
 */
public class SppPacketEncoder {

   public static final int VERSION = 1;

   public static final int TYPE_CONTROL = 1;
   public static final int TYPE_MEDIA = 2;

   public static final int HEADER_LENGTH = 20;
   public static final int CONTROL_LENGTH = HEADER_LENGTH + 2;
   public static final int MEDIA_LENGTH = HEADER_LENGTH + 8;

   public static final int MAX_PACKET_LENGTH = 0xFFFF;

   private SppPacketEncoder() {
   }

   private static void putHeader(ByteBuffer bb, int type, SppPacket sp) {
      bb.put((byte) VERSION);
      bb.put((byte) type);
      bb.putShort((short) bb.capacity());
      bb.putInt(sp.getSeqNo());
      bb.putInt(sp.getRecorderId());
      bb.putInt(sp.getChannelNumber());
      bb.putInt(sp.getStreamId());
   }

   /**
    * Encode a control packet.
    *
    * @param scp the packet; its stream action must be set
    * @return the encoded packet
    */
   public static byte[] getBytes(SppControlPacket scp) {
      if (scp.getStreamAction() == null)
         throw new IllegalArgumentException("Specify the stream action");

      byte[] codec = (scp.getCodecName() == null ? new byte[0] : scp.getCodecName().getBytes(StandardCharsets.UTF_8));
      if (codec.length > 0xFF)
         throw new IllegalArgumentException("Codec name too long: " + scp.getCodecName());

      ByteBuffer bb = ByteBuffer.allocate(CONTROL_LENGTH + codec.length);
      putHeader(bb, TYPE_CONTROL, scp);
      bb.put((byte) scp.getStreamAction().getCode());
      bb.put((byte) codec.length);
      bb.put(codec);
      return bb.array();
   }

   /**
    * Encode a media packet.
    *
    * @param smp the packet
    * @return the encoded packet
    */
   public static byte[] getBytes(SppMediaPacket smp) {
      byte[] samples = (smp.getMediaSamples() == null ? new byte[0] : smp.getMediaSamples());
      if (MEDIA_LENGTH + samples.length > MAX_PACKET_LENGTH)
         throw new IllegalArgumentException("Too many media samples: " + samples.length);

      ByteBuffer bb = ByteBuffer.allocate(MEDIA_LENGTH + samples.length);
      putHeader(bb, TYPE_MEDIA, smp);
      bb.putLong(smp.getTimeStamp());
      bb.put(samples);
      return bb.array();
   }
}
