package com.dorlatro.stream.spp;

/**
 * A stream packet protocol (SPP) packet: the fields every SPP packet carries.
 * The wire format is described in SppPacketEncoder.
 */
public abstract class SppPacket {

   private int seqNo;
   private int recorderId;
   private int channelNumber;
   private int streamId;

   public int getSeqNo() {
      return seqNo;
   }

   public void setSeqNo(int seqNo) {
      this.seqNo = seqNo;
   }

   public int getRecorderId() {
      return recorderId;
   }

   public void setRecorderId(int recorderId) {
      this.recorderId = recorderId;
   }

   public int getChannelNumber() {
      return channelNumber;
   }

   public void setChannelNumber(int channelNumber) {
      this.channelNumber = channelNumber;
   }

   public int getStreamId() {
      return streamId;
   }

   public void setStreamId(int streamId) {
      this.streamId = streamId;
   }
}
