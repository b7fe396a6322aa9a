/*
 * Maps each audio codec to a fixed integer code, and back again through valueOf(int), which
 * rejects any code not listed here with IllegalArgumentException.
 */
package com.dorlatro.media;

public enum AudioCodecType {
  UNKNOWN(0x01),
  PCM(0x02),
  G711A(0x03),
  G711U(0x04),
  OPUS(0x20),
  AMBE_34(0x40),
  AMBE_P25_NOFEC(0x41),
  MPEG1L3(0x60),
  MPEG2L3(0x61),
  MPEG2DOT5L3(0x62);

  /**
   * Overloads the generated valueOf(String); this if-chain must be kept in step with the constants
   * above whenever one is added or its code changes.
   */
  static public AudioCodecType valueOf(int value) {
    AudioCodecType e = null;
    if (value == 0x01) {
      e = UNKNOWN;
    }
    else if (value == 0x02) {
      e = PCM;
    }
    else if (value == 0x03) {
      e = G711A;
    }
    else if (value == 0x04) {
      e = G711U;
    }
    else if (value == 0x20) {
      e = OPUS;
    }
    else if (value == 0x40) {
      e = AMBE_34;
    }
    else if (value == 0x41) {
      e = AMBE_P25_NOFEC;
    }
    else if (value == 0x60) {
      e = MPEG1L3;
    }
    else if (value == 0x61) {
      e = MPEG2L3;
    }
    else if (value == 0x62) {
      e = MPEG2DOT5L3;
    }
    else {
      throw new IllegalArgumentException("Invalid value: " + value);
    }
    return e;
  }

  private final int value;
  AudioCodecType(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
