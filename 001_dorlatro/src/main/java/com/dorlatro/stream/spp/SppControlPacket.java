package com.dorlatro.stream.spp;

/**
 * SPP control packet: a stream of a recorder channel is added, changed or removed.
 * Added and changed streams name their codec.
 */
public class SppControlPacket extends SppPacket {

   private SppStreamActionType streamAction;
   private String codecName;

   public SppStreamActionType getStreamAction() {
      return streamAction;
   }

   public void setStreamAction(SppStreamActionType streamAction) {
      this.streamAction = streamAction;
   }

   public String getCodecName() {
      return codecName;
   }

   public void setCodecName(String codecName) {
      this.codecName = codecName;
   }
}
