package com.dorlatro.media;

public enum DataCodecType {
  UNKNOWN(0x01),
  XML(0x02),
  JSON(0x03),
  TELEPHONE_EVENT(0x04),
  GPS_NMEA(0x05);

  static public DataCodecType valueOf(int value) {
    DataCodecType e = null;
    if (value == 0x01) {
      e = UNKNOWN;
    }
    else if (value == 0x02) {
      e = XML;
    }
    else if (value == 0x03) {
      e = JSON;
    }
    else if (value == 0x04) {
      e = TELEPHONE_EVENT;
    }
    else if (value == 0x05) {
      e = GPS_NMEA;
    }
    else {
      throw new IllegalArgumentException("Invalid value: " + value);
    }
    return e;
  }

  private final int value;
  DataCodecType(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }
}
