package com.dorlatro.protocol.otar.kmm;

/**
 * This enum identifies the type of the Key Assignment Request
 * 
 */
public enum OtarKeyAssignmentType {
  /**
   * No assignment
   */
  NULL(0x00), 
  /**
   * SLN to CSS assignment
   */
  SLN_TO_CSS(0x01),
  /**
   * SLN to Talkgroup assignment
   */
  SLN_TO_TG(0x02),
  /**
   * SLN to Logical Link ID (LLID) assignment
   */
  SLN_TO_LLID(0x03);

  /**
   * Private variable to hold the integer value version of this enum
   */
  private final int value;

  /**
   * Returns the OtarKeyAssignmentType enum for the integer value
   * 
   * @param value
   * @return The OtarKeyAssignmentType with that value
   * @throws IllegalArgumentException
   */
  public static OtarKeyAssignmentType valueOf(int value) {
    // Maps the wire byte back to a constant. Any value outside 0x00 to 0x03 throws
    // IllegalArgumentException, which the response decoder does not catch.
    OtarKeyAssignmentType e = null;

    if (value == 0x00) {
      e = NULL;
    } else if (value == 0x01) {
      e = SLN_TO_CSS;
    } else if (value == 0x02) {
      e = SLN_TO_TG;
    } else if (value == 0x03) {
      e = SLN_TO_LLID;
    } else {
      throw new IllegalArgumentException("Invalid value: " + value);
    }
    return e;
  }

  /**
   * Private constructor
   * 
   * @param value
   */
  private OtarKeyAssignmentType(int value) {
    // This is the byte encoders write on the wire, and it must stay in step with the checks in
    // valueOf.
    this.value = value;
  }

  /**
   * Returns the integer value version of this enum
   * 
   * @return The integer value version of this enum
   */
  public int value() {
    return value;
  }

}
