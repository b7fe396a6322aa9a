package com.dorlatro.stream.spp;

/**
 * What a control packet tells about a stream, with its code on the wire (see SppPacketEncoder).
 */
public enum SppStreamActionType {
   ADD(1),
   CHANGE(2),
   REMOVE(3);

   private final int code;

   private SppStreamActionType(int code) {
      this.code = code;
   }

   public int getCode() {
      return code;
   }

   public static SppStreamActionType valueOf(int code) {
      for (SppStreamActionType t : values()) {
         if (t.code == code)
            return t;
      }
      throw new IllegalArgumentException("Unknown SPP stream action: " + code);
   }
}
