package com.dorlatro.stream.spp;

/**
 * SPP media packet: the media samples of a stream of a recorder channel at a time stamp.
 * A packet without samples carries no media (an empty buffer).
 */
public class SppMediaPacket extends SppPacket {

   private long timeStamp;
   private byte[] mediaSamples;

   public long getTimeStamp() {
      return timeStamp;
   }

   public void setTimeStamp(long timeStamp) {
      this.timeStamp = timeStamp;
   }

   public byte[] getMediaSamples() {
      return mediaSamples;
   }

   public void setMediaSamples(byte[] mediaSamples) {
      this.mediaSamples = mediaSamples;
   }
}
